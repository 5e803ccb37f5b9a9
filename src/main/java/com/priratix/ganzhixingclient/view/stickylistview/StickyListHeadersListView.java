/*
 * Shows a sectioned list: setAdapter wraps a StickyHeaderAdapter in SectionAdapter. Each row it
 * makes is a vertical LinearLayout holding the section header and the item, and the header shows
 * only on a section's first row. After the rows are drawn, dispatchDraw draws one extra header
 * view for the first visible position. It is not a child of the list: it is measured, laid out and
 * drawn straight onto the canvas at the top. That header view is kept in pinnedHeader and handed
 * back to the adapter as its convertView on each frame; setAdapter clears it.
 */
package com.priratix.ganzhixingclient.view.stickylistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for a StickyHeaderAdapter. Each section's header is shown above its first row, and
 * the header of the section at the top stays pinned there until the next one pushes it up.
 * Every row keeps the adapter's own position, so clicks and setSelection use the adapter's
 * positions.
 */
public class StickyListHeadersListView extends ListView {

    /**
     * Null for a plain adapter, and then dispatchDraw draws no pinned header.
     */
    private StickyHeaderAdapter stickyAdapter;
    /**
     * Reused as convertView across frames, and cleared in setAdapter so a view from the old
     * adapter is never handed to a new one.
     */
    private View pinnedHeader;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedHeader = null;
        if (adapter instanceof StickyHeaderAdapter) {
            stickyAdapter = (StickyHeaderAdapter) adapter;
            // The wrapper forwards counts and ids unchanged, so list positions equal the adapter's
            // positions.
            super.setAdapter(new SectionAdapter(stickyAdapter));
        } else {
            stickyAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the pinned header lands on top of them.
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        // Nothing to pin with no rows, or when the top row lies past the adapter's item count.
        if (stickyAdapter == null || getChildCount() == 0 || first >= stickyAdapter.getCount()) {
            return;
        }
        long headerId = stickyAdapter.getHeaderId(first);
        pinnedHeader = stickyAdapter.getHeaderView(first, pinnedHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = pinnedHeader.getLayoutParams();
        // A positive height in the header's layout params is used exactly; otherwise the header
        // takes the height it needs.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = pinnedHeader.getMeasuredHeight();
        // Laid out at the origin; its position on screen comes from the canvas translate below.
        pinnedHeader.layout(0, 0, width, height);

        // The first row of the next section pushes the pinned header up as it reaches it.
        int top = getPaddingTop();
        // Looks for the first visible row of another section. Its top minus the header height can
        // only move the header up. With a 40px header and that row's top at 30px, top becomes
        // min(0, -10) = -10, so 10px of the header slide off.
        for (int i = 1; i < getChildCount() && first + i < stickyAdapter.getCount(); i++) {
            if (stickyAdapter.getHeaderId(first + i) != headerId) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Gives each row the section header above it, shown only on the section's first row.
     */
    private static class SectionAdapter implements ListAdapter {
        private final StickyHeaderAdapter adapter;

        SectionAdapter(StickyHeaderAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Recycles a two-child row and passes its old header and item to the adapter as
         * convertViews, so the adapter can reuse them.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            View oldHeader = null;
            View oldItem = null;
            if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
                row = (LinearLayout) convertView;
                oldHeader = row.getChildAt(0);
                oldItem = row.getChildAt(1);
            } else {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            }
            View header = adapter.getHeaderView(position, oldHeader, row);
            View item = adapter.getView(position, oldItem, row);
            // Children are swapped only when the adapter returned a new view, leaving reused views
            // in place.
            if (header != oldHeader) {
                row.removeView(oldHeader);
                row.addView(header, 0);
            }
            if (item != oldItem) {
                row.removeView(oldItem);
                row.addView(item, 1);
            }
            // With header ids 1, 1, 2, positions 0 and 2 show their header and position 1 hides
            // it.
            boolean firstOfSection = position == 0
                    || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
            header.setVisibility(firstOfSection ? View.VISIBLE : View.GONE);
            return row;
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
            // Registering on the wrapped adapter lets its notifyDataSetChanged reach the list
            // directly.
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
            // View types are passed through, so a recycled row's item child always came from the
            // same view type.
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
