package com.lansato.bledoor.ui.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;

import java.util.ArrayList;

/**
 * The phone's contacts in list order: name over number.
 */
public class DialogContactAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DialogContactAdapterItem> items;

    public DialogContactAdapter(Context context, ArrayList<DialogContactAdapterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DialogContactAdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        DialogContactAdapterItem item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getPhone());
        return view;
    }
}
