/*
 * Shows a driver's card: it inflates a layout, fills it from a Venue, and turns taps on the
 * message and phone icons into app actions. Every constructor inflates the views first and then
 * wires the listeners, because the listeners need the views that inflation finds. Both taps do
 * nothing until bindDriverInfo has stored a Venue. If the phone number is empty, a toast shows
 * instead of the action. disableButtons greys out both icons and stops them reacting to taps.
 */
package com.priratix.ganzhixingclient.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.SendMessageActivity;
import com.priratix.ganzhixingclient.model.Venue;
import com.facebook.drawee.view.SimpleDraweeView;

public class DriverInfoView extends FrameLayout implements View.OnClickListener {

    /**
     * Set only by bindDriverInfo and null before that, which is why both click handlers check it.
     */
    private Venue driverInfo;
    private SimpleDraweeView avatar;
    private TextView name;
    private TextView car;
    private CustomRatingBar ratingBar;
    private TextView grade;
    private TextView order;
    private ImageView msgButton;
    private ImageView telButton;

    public DriverInfoView(Context context) {
        super(context);
        initViews();
        setListeners();
    }

    public DriverInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        setListeners();
    }

    public DriverInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        setListeners();
    }

    public DriverInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
        setListeners();

    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; the user
     * must confirm it.
     */
    private void callDriver() {
        if (driverInfo != null) {
            String number = driverInfo.getDriverPhone();
            if (!TextUtils.isEmpty(number)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + number));
                getContext().startActivity(intent);
            } else {
                Toast.makeText(getContext(), "订单已结束多时,如需联系司机,可联系客服帮忙~", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must run after initViews, since both buttons are null until the layout has been inflated.
     */
    private void setListeners() {
        msgButton.setOnClickListener(this);
        telButton.setOnClickListener(this);
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children to this view, so the
        // findViewById calls below search them.
        View.inflate(getContext(), R.layout.view_driver_info, this);
        avatar = (SimpleDraweeView) findViewById(R.id.sdv_pic);
        name = (TextView) findViewById(R.id.tv_name);
        car = (TextView) findViewById(R.id.tv_car);
        ratingBar = (CustomRatingBar) findViewById(R.id.crb_grade);
        grade = (TextView) findViewById(R.id.tv_grade);
        order = (TextView) findViewById(R.id.tv_order);
        msgButton = (ImageView) findViewById(R.id.iv_msg);
        telButton = (ImageView) findViewById(R.id.iv_tel);
    }

    /**
     * Opening the message screen is allowed under the same rule as calling: a phone number must be
     * present. The whole Venue is passed under the "driver_info" extra.
     */
    private void sendMessage() {
        Intent intent;
        if (driverInfo != null) {
            if (!TextUtils.isEmpty(driverInfo.getDriverPhone())) {
                intent = new Intent(getContext(), SendMessageActivity.class);
                intent.putExtra("driver_info", driverInfo);
                getContext().startActivity(intent);
            } else {
                Toast.makeText(getContext(), "订单已结束多时,如需联系司机,可联系客服帮忙~", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only clickability and the background change here; the listeners stay attached but no longer
     * fire.
     */
    public void disableButtons() {
        telButton.setClickable(false);
        msgButton.setClickable(false);
        telButton.setBackgroundResource(R.mipmap.ic_tel_gray);
        msgButton.setBackgroundResource(R.mipmap.ic_msg_gray);
    }

    /**
     * data must be non-null, because it is read on the next line. A head URL of "0" or an empty
     * one skips setImageURI, so the avatar keeps whatever it showed before.
     */
    public void bindDriverInfo(Venue data) {
        driverInfo = data;
        String url = driverInfo.getHeadUrl();
        if (!"0".equals(url) && !TextUtils.isEmpty(url)) {
            avatar.setImageURI(url);
        }
        name.setText(driverInfo.getDriverName() + " · " + driverInfo.getLicensePlate());
        int colorType = driverInfo.getVehicleColor();
        String[] colors = getResources().getStringArray(R.array.vehicle_color);
        // The loop ends with i equal to colorType when the type lies in 0..colors.length-1, so
        // type 2 picks the third color; any other type stops at the last entry, "other colour".
        int i = 0;
        for (; i < colors.length - 1; i++) {
            if (i == colorType) break;
        }
        car.setText(colors[i] + " · " + driverInfo.getVehicleModel() + " · " + driverInfo.getVehicleBrand());
        // The same grade drives both the star bar and the numeric text beside it.
        ratingBar.setScore((float) driverInfo.getDriverGrade());
        grade.setText(String.valueOf(driverInfo.getDriverGrade()));
        order.setText(String.valueOf(driverInfo.getOrderCount()));
    }

    @Override
    public void onClick(View v) {
        // Taps from any other view id fall through and are ignored.
        switch (v.getId()) {
            case R.id.iv_msg:
                sendMessage();
                break;
            case R.id.iv_tel:
                callDriver();
                break;
        }
    }
}
