/*
 * Draws one extra view over the rows as a pinned section header, without adding it as a child.
 * onMeasure measures it, onLayout positions it for the first visible row through
 * configureHeaderView, and dispatchDraw paints it after the rows so it lies on top. The adapter
 * supplies section positions and fills in the header, and it is also set as the scroll listener.
 */
package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose {@link PinnedHeaderAdapter} sections keep their header pinned at the top; the next
 * section's first row pushes it up.
 */
public class AmazingListView extends ListView {

    private View headerView;
    private boolean headerVisible;
    private PinnedHeaderAdapter adapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        if (listAdapter instanceof PinnedHeaderAdapter) {
            adapter = (PinnedHeaderAdapter) listAdapter;
            setOnScrollListener(adapter);
        }
    }

    /** Sets up the pinned header for the topmost visible row. */
    public void configureHeaderView(int position) {
        // Without a header, an adapter or a valid row, headerVisible stays false and dispatchDraw
        // skips the header.
        headerVisible = headerView != null && adapter != null && position >= 0 && position < adapter.getCount();
        if (!headerVisible) {
            return;
        }
        int top = 0;
        int alpha = 255;
        int height = headerView.getMeasuredHeight();
        View firstChild = getChildAt(0);
        // This is where the following section starts. When that is position + 1, the top row is
        // the last row of its section.
        int nextSection = adapter.getPositionForSection(adapter.getSectionForPosition(position) + 1);
        // Example: a height of 40 and a first-row bottom of 30 give top -10 and alpha 255*30/40 =
        // 191, which slides the header up and fades it.
        if (nextSection == position + 1 && firstChild != null && firstChild.getBottom() < height) {
            top = firstChild.getBottom() - height;
            alpha = 255 * (height + top) / height;
        }
        adapter.configurePinnedHeader(headerView, position, alpha);
        headerView.layout(0, top, headerView.getMeasuredWidth(), top + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is not a child, so the list measures it itself, and configureHeaderView
            // reads its measured height.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        configureHeaderView(getFirstVisiblePosition());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
