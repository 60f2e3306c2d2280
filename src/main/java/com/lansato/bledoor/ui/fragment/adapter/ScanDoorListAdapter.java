/*
 * Draws each scanned door into the platform's two-line row, with its name above a signal line
 * derived from its RSSI.
 */
package com.lansato.bledoor.ui.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansato.bledoor.ui.adapter.ListItemsAdapter;
import com.lansato.bledoor.services.ScanInfoMain;

import java.util.ArrayList;

/**
 * The door tab's doors: name, and the signal or "not in range" (-90 and below).
 */
public class ScanDoorListAdapter extends ListItemsAdapter<ScanInfoMain> {

    public ScanDoorListAdapter(Context context, ArrayList<ScanInfoMain> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // Both lines are rewritten on every bind, so recycled rows show only the current door.
        ScanInfoMain item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getRssi() <= -90 ? "不在范围内"
                : "信号 " + item.getRssi() + " dBm");
        // The cut-off is inclusive: -90 shows the out-of-range text, while -89 shows the signal
        // text with -89 dBm.
        return view;
    }
}
