/*
 * Renders each AuthDoorItem into an item_auth_door row. The row's views are cached in a ViewHolder
 * kept as the view's tag, so recycled rows skip the findViewById lookups.
 */
package com.lansato.bledoor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lansato.bledoor.R;
import com.lansato.bledoor.ui.adapter.item.AuthDoorItem;

import java.util.ArrayList;

/**
 * The doors of a grant: name, opens left and whether in force, with a check box for QR codes.
 */
public class AuthDoorAdapter extends ListItemsAdapter<AuthDoorItem> {

    /**
     * Holds the four views of one row; it lives in the row's tag from the moment the row is
     * inflated.
     */
    public static class ViewHolder {
        public CheckBox checkBox;
        TextView name;
        TextView openNum;
        TextView effective;
    }

    public AuthDoorAdapter(Context context, ArrayList<AuthDoorItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_auth_door, parent, false);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.openNum = (TextView) view.findViewById(R.id.openNum);
            holder.effective = (TextView) view.findViewById(R.id.effective);
            view.setTag(holder);
        } else {
            // A recycled row brings back the holder that was made when it was inflated.
            holder = (ViewHolder) view.getTag();
        }
        AuthDoorItem item = items.get(position);
        holder.name.setText(item.getName());
        // -1 shows the unlimited text; any other count is shown as a remaining count, so 3 gives
        // the remaining text with 3.
        holder.openNum.setText(item.getOpenNum() == -1 ? "不限次数" : "剩余" + item.getOpenNum() + "次");
        holder.effective.setText(item.isBooEffective() ? "生效" : "失效");
        // The check state is set from the item on every bind, because a recycled row still carries
        // the last item's state.
        holder.checkBox.setChecked(item.isCheckFlag());
        return view;
    }
}
