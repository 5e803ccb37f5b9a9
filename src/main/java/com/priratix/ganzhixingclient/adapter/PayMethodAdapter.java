/*
 * Binds payment-method rows: an icon background, a title and subtitle from string resource ids,
 * and a radio button that mirrors the item's selected flag. Nothing here changes the selection.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.model.PayMethod;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;

import java.util.List;

public class PayMethodAdapter extends BaseListAdapter<PayMethod> {

	public PayMethodAdapter(Context context, List<PayMethod> list, int resId) {
		super(context, list, resId);
	}

	@Override
	protected void bindView(ViewHolder holder, int position) {
		ImageView icon = (ImageView) holder.findView(R.id.iv_pay);
		TextView title = (TextView) holder.findView(R.id.tv_pay);
		TextView desc = (TextView) holder.findView(R.id.tv_sub);
		RadioButton choice = (RadioButton) holder.findView(R.id.rb_pay);
		
		PayMethod data = items.get(position);
		icon.setBackgroundResource(data.getIconRes());
		title.setText(data.getTextRes());
		desc.setText(data.getSubTextRes());
		// The checked state is set on every bind, so a recycled row never keeps another item's
		// state.
		choice.setChecked(data.isSelected());
	}

}
