/*
 * Wraps the app's adapter so each row sits inside a SwipeMenuLayout with a menu from the creator.
 * It handles row drags in dispatchTouchEvent before the ListView sees the event. ACTION_DOWN
 * records the start point, the row and its offset. Moves either lock the gesture as vertical or
 * turn it into a swipe that sets the row's offset, and the up snaps the row open or closed. Only
 * openRow is tracked as open.
 */
package com.cyralor.swiplist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/** ListView whose rows slide left under a horizontal swipe to reveal a row menu of icon buttons. */
public class SwipeMenuListView extends ListView {
    /** Called when an icon of an open row menu is clicked; return true to keep the menu open. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * The one row treated as open, or null; it is set only when a swipe ends open.
     */
    private SwipeMenuLayout openRow;
    private SwipeMenuLayout touchRow;
    private float downX, downY;
    /**
     * The touched row's offset at ACTION_DOWN; above zero means its menu was already showing.
     */
    private int startOffset;
    /**
     * swallowing means the ListView gets none of this gesture, because a row was open and the down
     * missed that row's menu.
     */
    private boolean swiping, vertical, swallowing;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Rows of the previous adapter are about to be replaced, so a remembered open row would be
        // stale.
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Handles swipes before the ListView sees them; while a row is open, a tap closes it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                swiping = false;
                vertical = false;
                touchRow = rowAt((int) x, (int) y);
                startOffset = touchRow == null ? 0 : touchRow.getOffset();
                // A down on the open row's menu goes through so its icons can be clicked. Any
                // other down while a row is open is hidden from the ListView, and its up closes
                // that row. isInMenu takes x relative to the row's left edge.
                swallowing = openRow != null
                        && !(touchRow == openRow && openRow.isInMenu((int) x - openRow.getLeft()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && !vertical) {
                    startSwipeIfNeeded(ev, x - downX, y - downY);
                }
                if (swiping) {
                    // Offset grows as the finger moves left: from startOffset 0, dx = -120 gives
                    // 120; from 200, dx = +50 gives 150.
                    touchRow.setOffset(startOffset - (int) (x - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    finishSwipe(x - downX);
                    return true;
                }
                if (swallowing) {
                    closeRow(openRow);
                }
                break;
        }
        // While swallowing or swiping the ListView sees nothing, so no item click or scroll
        // results.
        return swallowing || swiping || super.dispatchTouchEvent(ev);
    }

    /** Called by a row when one of its menu icons is clicked. */
    void onMenuItemClick(SwipeMenuLayout row, int index) {
        // With no listener keepOpen is false, so the row closes.
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
        if (!keepOpen) {
            closeRow(row);
        }
    }

    private void startSwipeIfNeeded(MotionEvent ev, float dx, float dy) {
        // A swipe needs a row with a menu, horizontal travel past the slop that beats the vertical
        // travel, and a leftward drag unless the row was open. With slop 16, dx = -30 and dy = 10
        // start a swipe; dx = +30 on a closed row never does.
        if (touchRow != null && touchRow.getMenuWidth() > 0 && Math.abs(dx) > touchSlop
                && Math.abs(dx) > Math.abs(dy) && (dx < 0 || startOffset > 0)) {
            swiping = true;
            // The ListView already had the down, so a copy turned into a cancel ends its press
            // tracking. A swallowed gesture never reached the ListView and needs none.
            if (!swallowing) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (openRow != touchRow) {
                closeRow(openRow);
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (Math.abs(dy) > touchSlop) {
            vertical = true;
        }
    }

    /** Snaps open past half the menu width; a right swipe on a row that was open closes it. */
    private void finishSwipe(float dx) {
        swiping = false;
        // An open row stays open on a net leftward drag and closes on a rightward one. A closed
        // row opens only past half the menu width: with a 200-pixel menu, offset 120 opens and 80
        // closes.
        boolean open = startOffset > 0 ? dx < 0
                : touchRow.getOffset() > touchRow.getMenuWidth() / 2;
        if (open) {
            touchRow.open();
            openRow = touchRow;
        } else {
            closeRow(touchRow);
        }
    }

    private void closeRow(SwipeMenuLayout row) {
        if (row != null) {
            row.close();
        }
        if (row == openRow) {
            openRow = null;
        }
    }

    private SwipeMenuLayout rowAt(int x, int y) {
        // INVALID_POSITION gives a negative index, for which getChildAt returns null.
        View child = getChildAt(pointToPosition(x, y) - getFirstVisiblePosition());
        // Children that are not SwipeMenuLayout give null, so no swipe starts on them.
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /** Wraps the app's adapter so each row comes inside a {@link SwipeMenuLayout} with its menu. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row gets this list so its icon clicks reach onMenuItemClick.
            SwipeMenuLayout row = convertView instanceof SwipeMenuLayout
                    ? (SwipeMenuLayout) convertView
                    : new SwipeMenuLayout(getContext(), SwipeMenuListView.this);
            // The recycled view will show another position, so it stops being the open row.
            if (row == openRow) {
                openRow = null;
            }
            SwipeMenu menu = new SwipeMenu(getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            // The row's content view goes back to the app's adapter as convertView, so the app's
            // own views are recycled too.
            row.bind(adapter.getView(position, row.getContentView(), parent), menu, position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
