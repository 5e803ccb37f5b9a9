package com.priratix.ganzhixingclient.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

/**
 * A RecyclerView whose rows are removed by swiping them left or right. The swipe only reports the
 * row; the listener deletes it from the data and tells the adapter.
 */
public class CustomSwipeView extends RecyclerView {

    private OnRemoveListener removeListener;

    public interface OnRemoveListener {
        void onRemove(SwipeItemHolder holder, int position);
    }

    /**
     * The swiped row's holder. The adapter's holders are plain RecyclerView holders, so this wraps
     * one instead of being their base class.
     */
    public static class SwipeItemHolder {
        public final ViewHolder viewHolder;

        SwipeItemHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }
    }

    public CustomSwipeView(Context context) {
        super(context);
        init();
    }

    public CustomSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ItemTouchHelper.SimpleCallback callback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(ViewHolder viewHolder, int direction) {
                        int position = viewHolder.getAdapterPosition();
                        if (removeListener != null && position != NO_POSITION) {
                            removeListener.onRemove(new SwipeItemHolder(viewHolder), position);
                        }
                    }
                };
        new ItemTouchHelper(callback).attachToRecyclerView(this);
    }

    public void setRemoveListener(OnRemoveListener listener) {
        removeListener = listener;
    }
}
