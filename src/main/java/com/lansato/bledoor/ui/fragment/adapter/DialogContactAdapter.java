/*
 * Draws each contact into the platform's two-line row, with the name on the first line and the
 * phone number on the second, reusing recycled rows.
 */
package com.lansato.bledoor.ui.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansato.bledoor.ui.adapter.ListItemsAdapter;
import com.lansato.bledoor.ui.fragment.adapter.item.DialogContactAdapterItem;

import java.util.ArrayList;

/**
 * The phone's contacts in list order: name over number.
 */
public class DialogContactAdapter extends ListItemsAdapter<DialogContactAdapterItem> {

    public DialogContactAdapter(Context context, ArrayList<DialogContactAdapterItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // Both lines are set on every bind, so a recycled row never keeps text from a previous
        // contact.
        DialogContactAdapterItem item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getPhone());
        return view;
    }
}
