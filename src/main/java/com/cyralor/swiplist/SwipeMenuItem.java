package com.cyralor.swiplist;

import android.content.Context;

/** One icon button of a swipe menu, with its width in pixels and its drawable resource. */
public class SwipeMenuItem {
    /**
     * Width in pixels. It is used as the icon's layout width and added to the menu's total width.
     * Defaults to 0.
     */
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        // The context is unused; it is part of the constructor the app calls.
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** Returns the icon's drawable resource id (0 if none was set). */
    public int getIcon() {
        return icon;
    }
}
