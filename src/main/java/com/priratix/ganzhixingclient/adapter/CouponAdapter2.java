/*
 * Binds coupon rows for the list in CouponListActivity from ChatSettings items, whose fields carry
 * coupon data. getPageSize is the type (1 is a cash voucher, 2 is a discount coupon), getTitle is
 * the face value, getUnreadCount is the discount, getTotal is the maximum deduction, getPageIndex
 * is the minimum spend, isBlocked means it can be given away, and getRemark is the validity
 * period. Tapping the give-away text opens a two-choice dialog that starts one of two transfer
 * activities with the coupon's account and row position. setData swaps the list and redraws the
 * rows.
 */
package com.priratix.ganzhixingclient.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.CouponListActivity;
import com.priratix.ganzhixingclient.activity.TransOutByQRCodeActivity;
import com.priratix.ganzhixingclient.activity.TransOutToSpecificActivity;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;
import com.priratix.ganzhixingclient.model.ChatSettings;

import java.util.List;

public class CouponAdapter2 extends BaseListAdapter<ChatSettings> {

	private CouponListActivity activity;

	public CouponAdapter2(Context context, List<ChatSettings> list, int resId) {
		super(context, list, resId);
		// The cast throws ClassCastException unless the context is a CouponListActivity. The
		// activity is later needed to own the dialog and to start the transfer screens.
		this.activity = (CouponListActivity) context;
	}

	@Override
	protected void bindView(ViewHolder holder, int position) {

		TextView tv_coupon_type = (TextView) holder.findView(R.id.tv_coupon_type);
		TextView tv_give = (TextView) holder.findView(R.id.tv_give);
		TextView tv_requirement = (TextView) holder.findView(R.id.tv_requirement);
		TextView tv_other = (TextView) holder.findView(R.id.tv_other);
		TextView tv_limit = (TextView) holder.findView(R.id.tv_limit);
		TextView tv_deadline = (TextView) holder.findView(R.id.tv_deadline);

		final ChatSettings coupon = items.get(position);

		
		
		// 优惠券类型 1-代金卷 2-打折卷 
		
		int couponType = coupon.getPageSize();

		// Only types 1 and 2 are handled; any other type sets none of the type, limit and extra
		// views.
		if (couponType == 1) {
			tv_coupon_type.setText("代金券");
			tv_limit.setText("￥" + coupon.getTitle());
			// Index 1 is the "stackable" label and index 0 is "not stackable", picked by isPinned.
			String[] pined = {"不可叠加","可以叠加"};
			tv_other.setText("可否叠加：" + (coupon.isPinned() ? pined[1] : pined[0]));
		} else if(couponType == 2){
			tv_coupon_type.setText("折扣券");
			// The value is in tenths: 85 gives 85 / 10.0 = 8.5, shown as "8.5折", meaning the
			// customer pays 85%.
			tv_limit.setText(coupon.getUnreadCount() / 10.0 + "折");
			tv_other.setText("最大抵扣：" + coupon.getTotal() + "元");
		}

		// 使用条件
		tv_requirement.setText("使用条件：满" + coupon.getPageIndex() + "元可使用");

		// 是否可以转赠

		if (coupon.isBlocked()) {
			tv_give.setText("点击转赠");
			tv_give.setEnabled(true);
			tv_give.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);

					builder.setCancelable(true);
					// Choice 0 is a face-to-face transfer by QR code and choice 1 sends to a
					// chosen user. Both get the account and the row position captured at bind
					// time.
					builder.setItems(new String[] {"面对面赠送", "赠送指定用户"}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==0)
								TransOutByQRCodeActivity.start(activity, coupon.getAccount(), position);
							else if(which==1)
								TransOutToSpecificActivity.start(activity, coupon.getAccount(), position);
							dialog.dismiss();
						}
					});
					Dialog d = builder.create();
					// The dialog is still cancelable with the back key, because
					// setCancelable(true) is set on the builder; only outside touches are ignored.
					d.setCanceledOnTouchOutside(false);
					d.show();
				}
			});
			
		} else {
			tv_give.setText("不可转赠");
			tv_give.setEnabled(false);
		}

		// 有效期
		tv_deadline.setText("有效期：" + coupon.getRemark());
	}

	/**
	 * The adapter keeps the given list reference itself, so later bindView calls read from this
	 * list.
	 */
	public void setData(List<ChatSettings> data) {
		
		this.items = data;
		
		notifyDataSetChanged();
	}


}
