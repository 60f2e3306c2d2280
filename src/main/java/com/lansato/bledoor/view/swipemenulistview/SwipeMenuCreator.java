/*
 * Callback that fills a given SwipeMenu with items for one row.
 */
package com.lansato.bledoor.view.swipemenulistview;

/**
 * Builds the swipe buttons of a row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
