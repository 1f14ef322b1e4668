/*
 * Hosts one list row: bind swaps in the adapter's view and rebuilds a horizontal strip of icon
 * buttons whose widths sum to menuWidth, and offset, kept between 0 and menuWidth, says how far
 * the content is slid left. Measuring gives the content the row's width and gives the menu
 * menuWidth at the content's height. Layout then places the content shifted left by offset and the
 * menu just past its right edge, so an offset equal to menuWidth shows the whole menu. Icon clicks
 * report this row and the item's index back to the owning SwipeMenuListView.
 */
package com.cyralor.swiplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/** Row container: the adapter's row view at full width, with its menu laid out to its right. */
class SwipeMenuLayout extends ViewGroup {
    private final SwipeMenuListView list;
    private final LinearLayout menuView;
    private View content;
    private SwipeMenu menu;
    private int position;
    private int menuWidth;
    private int offset;

    SwipeMenuLayout(Context context, SwipeMenuListView list) {
        super(context);
        this.list = list;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(menuView);
    }

    /** Shows {@code newContent} for {@code newPosition} with a freshly built menu, closed. */
    void bind(View newContent, SwipeMenu newMenu, int newPosition) {
        position = newPosition;
        menu = newMenu;
        // A reused row keeps its content view; only a different view is swapped in, at index 0, so
        // the content stays ahead of the menu in child order.
        if (newContent != content) {
            if (content != null) {
                removeView(content);
            }
            addView(newContent, 0);
            content = newContent;
        }
        // The menu is rebuilt on every bind, so icons from an earlier position never carry over.
        menuView.removeAllViews();
        menuWidth = 0;
        List<SwipeMenuItem> items = newMenu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.getIcon());
            icon.setScaleType(ImageView.ScaleType.CENTER);
            // The copy lets the lambda capture this item's index.
            int index = i;
            icon.setOnClickListener(v -> list.onMenuItemClick(this, index));
            menuView.addView(icon,
                    new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            // With two items 90 pixels wide, menuWidth becomes 180.
            menuWidth += item.getWidth();
        }
        // A rebound row always starts closed.
        offset = 0;
        requestLayout();
    }

    View getContentView() {
        return content;
    }

    int getPosition() {
        return position;
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    int getOffset() {
        return offset;
    }

    boolean isOpen() {
        // An empty menu, where menuWidth is 0, never counts as open.
        return menuWidth > 0 && offset == menuWidth;
    }

    /** True if {@code x} (in this view's coordinates) falls on the visible part of the menu. */
    boolean isInMenu(int x) {
        // Example: a row 720 wide with offset 180 counts x from 540 upward as menu; at offset 0
        // nothing does.
        return offset > 0 && x >= getWidth() - offset;
    }

    void open() {
        setOffset(menuWidth);
    }

    void close() {
        setOffset(0);
    }

    /** Slides the content left by {@code value} pixels (clamped to 0..menu width), at once. */
    void setOffset(int value) {
        // With menuWidth 180, setOffset(250) gives 180 and setOffset(-10) gives 0; an unchanged
        // value skips the relayout.
        int clamped = Math.max(0, Math.min(value, menuWidth));
        if (clamped != offset) {
            offset = clamped;
            placeChildren();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int height = 0;
        if (content != null) {
            // With an exact or at-most width the content is forced to the row's full width; an
            // unspecified width lets the content choose, and the row takes that width.
            int contentWidthSpec = unbounded ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // The content's own height layout parameter is resolved against the row's height spec,
            // and the row then takes the content's measured height.
            int contentHeight = content.getLayoutParams().height;
            content.measure(contentWidthSpec,
                    getChildMeasureSpec(heightMeasureSpec, 0, contentHeight));
            width = unbounded ? content.getMeasuredWidth() : width;
            height = content.getMeasuredHeight();
        }
        measureMenu(height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren();
    }

    private void measureMenu(int height) {
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** Lays out the content at [-offset, width - offset] and the menu right after it. */
    private void placeChildren() {
        int width = getWidth();
        int height = getHeight();
        // setOffset can lay out outside a measure pass, for example after bind changed menuWidth,
        // so the menu is measured again whenever its size no longer fits.
        if (menuView.getMeasuredWidth() != menuWidth || menuView.getMeasuredHeight() != height) {
            measureMenu(height);
        }
        if (content != null) {
            // Example: width 720 and offset 180 put the content at -180..540 and the menu at
            // 540..720.
            content.layout(-offset, 0, width - offset, height);
        }
        menuView.layout(width - offset, 0, width - offset + menuWidth, height);
    }
}
