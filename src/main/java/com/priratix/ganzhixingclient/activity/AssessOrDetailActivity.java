/*
 * Loads one trip order by its number and shows either a rating form or the order detail, depending
 * on the grade the server reports for it. loadData reads the saved token and the "num" extra.
 * requestOrderDetail then calls the pTraveldetailQuery service, and loadOrderDetail fills the
 * order and driver fields from the first record. updateOrderState picks the rating or the detail
 * layout. Submitting a rating sends it to the evaluation service and, on success, switches to the
 * detail layout. Views and the popup menu are found and built in initContent, so they must exist
 * before loadData and bindListeners use them.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.view.CustomRatingBar;
import com.priratix.ganzhixingclient.view.DriverInfoView;
import com.priratix.ganzhixingclient.view.OrderMenuPopup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import rx.functions.Action1;

/**
 * 订单详情和评价界面
 */
public class AssessOrDetailActivity extends BaseActivity implements View.OnClickListener, CustomRatingBar.OnScoreChangedListener {

    private ImageView backButton;

    private TextView titleText;

    private TextView moreText;

    private LinearLayout tipsLayout;

    private TextView neverTipsText;

    private DriverInfoView driverInfoView;

    private LinearLayout assessLayout;

    private CustomRatingBar scoreBar;

    private TextView scoreDescText;

    private EditText remarkEdit;

    private Button submitButton;

    private LinearLayout detailLayout;

    private TextView priceText;

    private TextView checkText;

    private CustomRatingBar scoredBar;

    private OrderMenuPopup morePopup;

    private Trip order;

    private Venue driver;

    /**
     * Current rating, starting at 5 to match the top-band text set by showAnonymousAssess;
     * onScoreChanged keeps it within 1 to 5 and submitEvaluation sends it.
     */
    private float grade = 5;

    /**
     * Set from the "num" extra in loadData, handed to the popup menu, and sent with both the
     * detail query and the rating.
     */
    private String orderNumber;

    private String token;

    @Override
    protected void initContent(Bundle savedState) {
        setContentView(R.layout.activity_assess_or_detail);
        initToolbarViews();
        initTipsViews();
        initViews();
    }

    @Override
    protected void loadData() {
        token = PrefsManager.getDefaultPrefs().getString("token", "");
        orderNumber = getIntent().getStringExtra("num");
        morePopup.setOrderNumber(orderNumber);
        requestOrderDetail();
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        moreText.setOnClickListener(this);
        neverTipsText.setOnClickListener(this);
        bindAssessListeners();
        bindDetailListeners();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, and each id here had this activity registered as its listener
        // in bindListeners or one of the bind helpers.
        switch (v.getId()) {
            case R.id.iv_pre:
                finish();
                break;
            case R.id.tv_more:
                toggleMoreMenu();
                break;
            case R.id.tv_never_tips:
                hideTipsAndRemember();
                break;
            case R.id.btn_submit:
                submitEvaluation();
                break;
            case R.id.tv_check:
                // order is only assigned once loadOrderDetail has parsed a successful response.
                CheckDetailActivity.start(this, order);
                break;
        }
    }

    @Override
    public void onScoreChanged(float score) {

        // Bands include their upper bound: a score of 3.5 fails the <= 3 test and gets the <= 4
        // text, while 0.5 is raised to 1 in both grade and the bar. Above 5 only grade is capped,
        // and the text is left as it was.
        grade = score;
        if (score <= 1) {
            grade=1;
            scoreBar.setScore(1);
            scoreDescText.setText("非常不满，糟糕透了");
        } else if (score <= 2) {
            scoreDescText.setText("不满意，服务不好");
        } else if (score <= 3) {
            scoreDescText.setText("一般，没什么特别的");
        } else if (score <= 4) {
            scoreDescText.setText("满意，服务周到");
        } else if (score <= 5) {
            scoreDescText.setText("非常满意，无可挑剔");
        } else {
            grade = 5;
        }

    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed only if it is showing, so it is not left attached to a window
        // that is going away.
        if (morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }
        super.onDestroy();
    }

    private void submitEvaluation() {
        final String remark = remarkEdit.getText().toString().trim();
        // The dialog opened here is dismissed in handleEvaluateResult when the response arrives.
        getLoadingDialog().show();

        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("token", token);
        paramMap.put("orderNumber", orderNumber);
        paramMap.put("userType", 0);
        paramMap.put("grade", grade);
        paramMap.put("content", remark);

        SoapClient soapClient = new SoapClient();
        soapClient.callSoapJson(soapClient.buildInputData("evaluation", "setdata", paramMap), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                // The callback reads the grade field when the response arrives, not the value it
                // had when the request was built.
                handleEvaluateResult(response, grade);
            }
        });
    }

    /**
     * 未评价时显示评价界面，否则显示订单详情
     *
     * @param orderGrade 订单评价值
     */
    private void updateOrderState(double orderGrade) {
        // loadOrderDetail fills driver before calling this, so the driver card is bound for both
        // the rating and the detail layout.
        driverInfoView.bindDriverInfo(driver);
        // The order grade comes from the server. 0 means the order has not been rated yet, so
        // the rating form is shown; any other value shows the detail view.
        if (orderGrade == 0) {
            showAnonymousAssess();
        } else {
            showOrderDetail();
        }
    }

    /**
     * Launcher for this screen; the order number travels in the "num" extra that loadData reads.
     */
    public static void start(Context context, String num) {
        Intent starter = new Intent(context, AssessOrDetailActivity.class);
        starter.putExtra("num", num);
        context.startActivity(starter);
    }

    private void loadOrderDetail(JSONObject response) {
        // The dialog from requestOrderDetail is closed first, whatever the result.
        getLoadingDialog().dismiss();
        try {
            if (response.getInt("code") == 0) {
                String jsonData = response.getString("data");
                // data holds a JSON array as a string, and only its first record is read. An empty
                // array makes getJSONObject throw, which the catch below prints, so
                // updateOrderState is never reached.
                JSONArray jsonArray = new JSONArray(jsonData);
                JSONObject object = jsonArray.getJSONObject(0);
                order = new Trip();
                order.setOrderNumber(orderNumber);
                // The opt getters do not throw on a missing key: strings default to empty, ints to
                // 0 and doubles to NaN. A missing orderGrade is therefore NaN, which does not
                // equal 0, so updateOrderState shows the detail view.
                order.setReceivableMoney(object.optString("receivableMoney"));
                order.setActualMoney(object.optString("actualMoney"));
                order.setOrderGrade(object.optDouble("orderGrade"));
                order.setContent(object.optString("content"));
                order.setState(object.optInt("state"));

                order.setStartLongitude(object.optDouble("startLong"));  //出发位置
                order.setStartLatitude(object.optDouble("startLat"));

                order.setEndLongitude(object.optDouble("endLong"));
                order.setEndLatitude(object.optDouble("endLat"));

                // bookTime is only set when present; otherwise it keeps Trip's default.
                if(object.has("bookTime")){
                    order.setBookTime(object.optString("bookTime"));
                }
                // The same record also carries the driver and vehicle fields, which go into a
                // Venue attached to the order.
                driver = new Venue();
                driver.setDriverName(object.optString("driverName"));
                driver.setHeadUrl(object.optString("headUrl"));
                driver.setLicensePlate(object.optString("licensePlate"));
                driver.setVehicleModel(object.optString("vehicleModel"));
                driver.setVehicleColor(object.optInt("vehicleColor"));
                driver.setVehicleBrand(object.optString("vehicleBrand"));
                driver.setDriverPhone(object.optString("driverPhone"));
                driver.setDriverGrade(object.optDouble("driverGrade"));
                driver.setOrderCount(object.optInt("orderCount"));
                driver.setDriverLatitude(object.optDouble("driverLat"));
                driver.setDriverLongitude(object.optDouble("driverLong"));
                order.setPlace(driver);

                // The order grade decides which view is shown.
                updateOrderState(order.getOrderGrade());
            }else {
                // A non-zero code shows the server's desc message and leaves the screen as it is.
                showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleEvaluateResult(JSONObject response, float score) {
        getLoadingDialog().dismiss();
        try {
            if (response.getInt("code") == 0) {
                showToast("评价成功");
                assessLayout.setVisibility(View.GONE);
                // order still holds the grade 0 from the detail query, so showOrderDetail falls
                // back to the grade just submitted for the scored bar.
                showOrderDetail();
            } else {
                showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAnonymousAssess() {
        titleText.setText(R.string.anonymous_assess);
        assessLayout.setVisibility(View.VISIBLE);
        // Sets the top-band text directly because grade starts at 5.
        scoreDescText.setText("非常满意，无可挑剔");
    }

    private void showOrderDetail() {
        titleText.setText(R.string.schedule_detail);
        detailLayout.setVisibility(View.VISIBLE);
        priceText.setText(order.getActualMoney());
        double orderGrade = order.getOrderGrade();
        // A server grade wins; otherwise the locally chosen grade is shown, which is the case
        // right after a rating is submitted. For example, orderGrade 4.0 sets the bar to 4, while
        // orderGrade 0 after a rating of 3 sets it to 3.
        if (orderGrade != 0) {
            scoredBar.setScore((float) orderGrade);
        } else {
            scoredBar.setScore(grade);

        }
    }

    private void requestOrderDetail() {
        getLoadingDialog().show();
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("token", token);
        paramMap.put("orderNumber", orderNumber);
        SoapClient soapClient = new SoapClient();
        soapClient.callSoapJson(soapClient.buildInputData("pTraveldetailQuery", "getdata", paramMap), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                loadOrderDetail(response);
            }
        });
    }

    private void findAssessViews() {
        assessLayout = findView(R.id.ll_assess);
        scoreBar = findView(R.id.crb_score);
        scoreDescText = findView(R.id.tv_score_desc);
        remarkEdit = findView(R.id.et_remark);
        submitButton = findView(R.id.btn_submit);
    }

    private void bindAssessListeners() {
        submitButton.setOnClickListener(this);
        scoreBar.setOnScoreChanged(this);
    }

    private void initViews() {
        findAssessViews();
        findDetailViews();
    }

    private void findDetailViews() {
        detailLayout = findView(R.id.ll_detail);
        priceText = findView(R.id.tv_price);
        checkText = findView(R.id.tv_check);
        scoredBar = findView(R.id.crb_scored);
    }

    private void bindDetailListeners() {
        checkText.setOnClickListener(this);
    }

    private void initTipsViews() {
        tipsLayout = findView(R.id.ll_tips);
        // The tips bar is visible unless hideTipsAndRemember has stored false under "tips"; a
        // missing key counts as true.
        tipsLayout.setVisibility(PrefsManager.getDefaultPrefs().getBoolean("tips", true) ? View.VISIBLE : View.GONE);
        neverTipsText = findView(R.id.tv_never_tips);
        driverInfoView = findView(R.id.view_driver_info);
        driverInfoView.disableButtons();
    }

    private void initToolbarViews() {
        setSupportActionBar((Toolbar) findView(R.id.toolbar));
        backButton = findView(R.id.iv_pre);
        titleText = findView(R.id.tv_title);
        moreText = findView(R.id.tv_more);
        // The popup is built before use; loadData later gives it the order number, and
        // toggleMoreMenu shows it below the more text.
        morePopup = new OrderMenuPopup(this);
        morePopup.setShowTrack(true);
        morePopup.build();
    }

    private void toggleMoreMenu() {
        if (morePopup.isShowing()) {
            morePopup.dismiss();
        } else {
            morePopup.showAsDropDown(moreText);
        }
    }

    private void hideTipsAndRemember() {
        tipsLayout.setVisibility(View.GONE);
        // Persisting false makes initTipsViews hide the bar on later visits too.
        PrefsManager.getDefaultPrefs().put("tips", false);
    }

}
