/*
 * Holder for one swipe button's look, set by a SwipeMenuCreator and read back through the getters.
 */
package com.lansato.bledoor.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One swipe button: its background, width in pixels and icon.
 */
public class SwipeMenuItem {
    /**
     * Until set, background is null and width and icon are 0.
     */
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
