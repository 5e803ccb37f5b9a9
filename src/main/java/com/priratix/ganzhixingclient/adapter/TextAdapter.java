/*
 * Builds two-line rows from UserBrief items, one TextView per line.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;
import com.priratix.ganzhixingclient.model.UserBrief;

import java.util.List;

public class TextAdapter extends BaseListAdapter<UserBrief> {

	public TextAdapter(Context context, List<UserBrief> list, int resId) {
		super(context, list, resId);
	}

	@Override
	protected void bindView(ViewHolder holder, int position) {
		// Both views must exist in the row layout given as resId, or findView yields nothing to
		// set.
		TextView tv = (TextView) holder.findView(R.id.tv_text);
		TextView tv_second = (TextView) holder.findView(R.id.tv_second_text);
		
		UserBrief data = items.get(position);
		// The first line shows the name and the second line shows the details.
		tv.setText(data.getName());
		tv_second.setText(data.getDetails());
	}

}
