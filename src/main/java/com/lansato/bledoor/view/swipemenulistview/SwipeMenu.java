/*
 * Holds the buttons a SwipeMenuCreator adds for one row, tagged with that row's view type so rows
 * of one type share a layout.
 */
package com.lansato.bledoor.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The swipe buttons of one row, made for the adapter's view type of that row.
 */
public class SwipeMenu {
    private final int viewType;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /**
     * Returns the live list, so changes made through it show in the menu.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
