/*
 * Holds the count, item and id logic shared by the list adapters over one caller-owned list, so
 * subclasses only build rows.
 */
package com.lansato.bledoor.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the app's list adapters: rows follow the caller's list, which it keeps (callers change it
 * in place and call notifyDataSetChanged).
 */
public abstract class ListItemsAdapter<T> extends BaseAdapter {
    protected final Context context;
    /**
     * This is the caller's own list, not a copy, so changes show once the caller calls
     * notifyDataSetChanged.
     */
    protected final ArrayList<T> items;

    protected ListItemsAdapter(Context context, ArrayList<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
}
