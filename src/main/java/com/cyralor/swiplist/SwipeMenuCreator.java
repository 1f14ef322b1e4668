package com.cyralor.swiplist;

/** Fills in the swipe menu of a row each time the row's view is built. */
public interface SwipeMenuCreator {
    /**
     * Add items in display order, left to right.
     */
    void create(SwipeMenu menu);
}
