/*
 * Builds one item_auth row per grant, showing the name, the address with its door count, the start
 * and end time, and the state. Labels are picked from fixed arrays after clamping the item's codes
 * into range. The item's type doubles as the row's view type.
 */
package com.lansato.bledoor.ui.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.ui.adapter.ListItemsAdapter;
import com.lansato.bledoor.ui.fragment.adapter.item.AuthAdapterItem;
import com.lansato.bledoor.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * The authorization list: name, address, window and state of each grant. The item's type is the
 * row's view type, which decides its swipe buttons.
 */
public class AuthAdapter extends ListItemsAdapter<AuthAdapterItem> {
    /**
     * Indexed by addrType clamped to 0..3. Codes 0 and 3 share a label, and out-of-range codes
     * clamp, so 7 becomes 3 and -1 becomes 0.
     */
    private static final String[] ADDR_TYPES = {"[其他] ", "[家庭] ", "[公司] ", "[其他] "};
    private static final String[] STATES = {"失效", "生效", "待生效"};

    public AuthAdapter(Context context, ArrayList<AuthAdapterItem> items) {
        super(context, items);
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return a value from 0 to this count minus one, so each item's type
        // has to be 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_auth, parent, false);
        // The row's views are looked up on every bind, so a recycled row is fully overwritten.
        AuthAdapterItem item = items.get(position);
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.addr)).setText(
                ADDR_TYPES[Math.max(0, Math.min(3, item.getAddrType()))] + item.getAddr() + "（" + item.getDoorNum() + "个门）");
        ((TextView) view.findViewById(R.id.time)).setText(DateUtil.convert(new Date(item.getStartTime()), "yyyy-MM-dd HH:mm")
                + " ~ " + DateUtil.convert(new Date(item.getEndTime()), "yyyy-MM-dd HH:mm"));
        ((TextView) view.findViewById(R.id.effective)).setText(STATES[Math.max(0, Math.min(2, item.getEffective()))]);
        return view;
    }
}
