/*
 * Shows a booked trip before it starts: the driver's details, the booking time, and a more menu
 * whose popup has cancel enabled. findViews builds the views and popup, setListeners wires the
 * more button, and initData then fills them from the Trip in the arguments, so it needs findViews
 * to have run first. The back arrow hands off to the host activity's back handling.
 */
package com.priratix.ganzhixingclient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.view.DriverInfoView;
import com.priratix.ganzhixingclient.view.OrderMenuPopup;

/**
 * 预约状态
 */
public class SubscribeFragment extends BaseFragment implements View.OnClickListener {

	private Venue driver;
	private TextView moreText;
	private ScheduleStateActivity activity;
	private TextView bookTimeText;
	private OrderMenuPopup popupWindow;
	private DriverInfoView driverInfoView;

	public static Fragment newInstance(Bundle params) {
		Fragment fragment = new SubscribeFragment();
		fragment.setArguments(params);
		return fragment;
	}

	/**
	 * toggle弹出选项
	 */
	private void togglePopup() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(moreText);
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_subscribe, container, false);
	}

	@Override
	protected void initData() {
		// The cast requires the host to be a ScheduleStateActivity, or it throws
		// ClassCastException. The back-arrow listener uses this field.
		activity = (ScheduleStateActivity) getActivity();
		if (getArguments() != null) {
			Bundle args = getArguments();
			Trip item = (Trip) args.getSerializable("schedule_detail_info");
			if (item == null) {
				return;
			}
			driver = item.getPlace();
			driverInfoView.bindDriverInfo(driver);
			popupWindow.setOrderNumber(item.getOrderNumber());
			// The list position from the arguments is passed to the popup, or -1 when it is
			// absent.
			popupWindow.setPosition(args.getInt("position", -1));
			bookTimeText.setText(item.getBookTime());
		}

	}

	@Override
	protected void setListeners() {
		moreText.setOnClickListener(this);

	}

	@Override
	protected void findViews() {
		moreText = findView(R.id.tv_more);
		ImageView backImage = findView(R.id.iv_pre);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.onBackPressed();

			}
		});
		popupWindow = new OrderMenuPopup(getActivity());
		// Cancel is enabled before build(), unlike the popup in SchedulingFragment.
		popupWindow.setShowCancel(true);
		popupWindow.build();
		driverInfoView = findView(R.id.view_driver_info);
		bookTimeText = findView(R.id.tv_bookTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_more:
			togglePopup();
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		// Closes the popup if it is still open when the fragment is destroyed.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		super.onDestroy();
	}

}
