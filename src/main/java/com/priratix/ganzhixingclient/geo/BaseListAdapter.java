/*
 * Backs an AdapterView with a list of items: getView inflates layoutRes once for each new row and
 * wraps it in a ViewHolder that stores itself as the row's tag. On recycled rows getView takes
 * that tag back, so subclasses only fill views through bindView.
 */
package com.priratix.ganzhixingclient.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a list of items: each row is inflated from one layout and filled by
 * bindView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    private final int layoutRes;

    public BaseListAdapter(Context context, List<T> items, int layoutRes) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
    }

    /**
     * Called for every row shown, new or recycled, so it must set each view of the row; a recycled
     * holder still shows the previous item's values.
     */
    protected abstract void bindView(ViewHolder holder, int position);

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            // This works because the ViewHolder constructor set itself as the tag of every row
            // this adapter inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }
}
