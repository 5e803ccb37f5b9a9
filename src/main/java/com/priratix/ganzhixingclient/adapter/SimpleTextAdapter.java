/*
 * Shows each string of the list as the only text of its row.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;

import java.util.List;

public class SimpleTextAdapter extends BaseListAdapter<String> {

	public SimpleTextAdapter(Context context, List<String> list, int resId) {
		super(context, list, resId);
	}

	@Override
	protected void bindView(ViewHolder holder, int position) {
		TextView title = (TextView) holder.findView(R.id.tv_msg);
		// The string at this position is set as is into tv_msg.
		title.setText(items.get(position));
	}

}
