/*
 * Keeps its own copy of the entries and builds a fresh ListPopupWindow anchored under the text on
 * each click. Attaching a list and choosing from it both go through select, which sets the text
 * and calls the listener with a null parent and the position as the id.
 */
package com.lansato.bledoor.view.NiceSpinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text that opens a drop-down list on click. Attaching a list shows its first entry and reports
 * position 0, as a Spinner does; choosing an entry shows it and reports its position.
 */
public class NiceSpinner extends TextView {
    private final List<String> entries = new ArrayList<String>();
    private AdapterView.OnItemSelectedListener listener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void attachDataSource(List<String> data) {
        entries.clear();
        // Copies the entries, so later changes to the caller's list show only after it is attached
        // again; the list must hold at least one entry, since select(0) reads the first.
        entries.addAll(data);
        select(0);
    }

    private void select(int position) {
        setText(entries.get(position));
        if (listener != null) {
            listener.onItemSelected(null, this, position, position);
        }
    }

    private void showDropDown() {
        // With no entries a click does nothing.
        if (entries.isEmpty()) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, entries));
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing before select closes the list before the listener runs.
                popup.dismiss();
                select(position);
            }
        });
        popup.show();
    }
}
