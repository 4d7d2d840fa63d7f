package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of an {@link AmazingListView}: rows grouped in sections, the first row of each section
 * showing the section header, and the header of the topmost section pinned over the list.
 */
public abstract class PinnedHeaderAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /** Sets up the pinned header for the section of the given row, at the given alpha (0-255). */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /** Asks for another page of rows; the list shows one page, so it is never asked. */
    protected abstract void onPageRequested(int page);

    /** Shows or hides the section header inside a row; visible for the first row of a section. */
    protected abstract void bindSectionHeader(View itemView, int position, boolean visible);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getItemView(position, convertView, parent);
        bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
