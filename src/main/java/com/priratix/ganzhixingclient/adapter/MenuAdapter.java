/*
 * Fills each menu row with an icon and a label taken from a MenuItem2.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.model.MenuItem2;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;

import java.util.List;

public class MenuAdapter extends BaseListAdapter<MenuItem2> {

	
	
	public MenuAdapter(Context context, List<MenuItem2> list, int resId) {
		super(context, list, resId);
	}
	
	@Override
	protected void bindView(ViewHolder holder, int position) {
		ImageView icon = (ImageView) holder.findView(R.id.iv_menu);
		TextView text = (TextView) holder.findView(R.id.tv_menu);
		MenuItem2 data = items.get(position);
		// The drawable id is applied as the image view's background, not its image source.
		icon.setBackgroundResource(data.getIconRes());
		// textRes goes to setText(int), so it must be a valid string resource id or
		// Resources.NotFoundException is thrown.
		text.setText(data.getTextRes());
	}

	

}
