package com.cyralor.swiplist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The ordered items of the menu shown beside one swiped row. */
public class SwipeMenu {
    /**
     * Kept in insertion order. The index used by getMenuItem and passed to onMenuItemClick is the
     * position in this list.
     */
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        // The context is unused; it is part of the constructor the app calls.
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size-1.
     */
    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }
}
