/*
 * Measures every row of the adapter without constraints and adds the divider heights.
 * setListViewHeight then fixes the list to that height, so the list shows all rows without
 * scrolling itself.
 */
package com.priratix.ganzhixingclient.geo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a list to its rows, for lists that sit inside a scrolling page or a popup.
 */
public class ListViewUtils {

    public static int getTotalHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // Dividers sit only between rows: three rows of 100 px with 2 px dividers give 304, and no
        // rows give 0.
        return height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    public static void setListViewHeight(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Expects the list to already have layout params, as it does once it is placed in a
        // layout.
        params.height = getTotalHeight(listView);
        listView.setLayoutParams(params);
    }
}
