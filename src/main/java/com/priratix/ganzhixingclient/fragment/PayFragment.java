/*
 * Payment screen for a finished trip. initData builds two pay methods from parallel resource
 * arrays (index 0 Alipay, index 1 WeChat), reads the saved token, registers the WeChat API and
 * binds the Trip passed in the arguments. The user selects one method, which enables the pay
 * button, and may pick coupons through AvailableCouponActivity. pay() then sends a passengerPay
 * SOAP request, and handlePayResponse either starts Alipay on a worker thread or starts a WeChat
 * payment. A response with no payment data completes the payment at once. Each completion path
 * ends in finishWithCoupons, which passes the chosen coupon numbers to the activity.
 */
package com.priratix.ganzhixingclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.AvailableCouponActivity;
import com.priratix.ganzhixingclient.activity.CheckDetailActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.adapter.PayMethodAdapter;
import com.priratix.ganzhixingclient.adapter.model.PayMethod;
import com.priratix.ganzhixingclient.geo.ListViewUtils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.PayResult;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.view.DriverInfoView;
import com.priratix.ganzhixingclient.view.OrderMenuPopup;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout tipsLayout;
    private TextView neverTipsView;
    private DriverInfoView driverInfoView;
    private TextView fareView;
    private TextView moreDetailView;
    private TextView couponView;
    private ListView payModeList;
    private Button payButton;

    private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;
    /**
     * Static, so it is shared by all instances; payWechat overwrites it with the app id from each
     * server response.
     */
    public static String wxAppId;
    private ScheduleStateActivity activity;
    /**
     * Parallel arrays that must stay the same length. The list position of a method equals its
     * index here, and pay() treats index 1 as WeChat and any other index as Alipay.
     */
    private int[] payIcons = {R.mipmap.ic_alipay, R.mipmap.ic_wepay};
    private int[] payNames = {R.string.alipay, R.string.wepay};
    private int[] paySubtitles = {R.string.alipay_sub, R.string.wepay_sub};
    private List<PayMethod> payModes = new ArrayList<>();
    /**
     * Defaults to 0 (Alipay). It is only updated in onItemClick.
     */
    private int selectedPayMode;
    private String token;

    private Venue driverInfo;
    private Trip scheduleDetail;

    private OrderMenuPopup morePopup;
    private TextView moreView;

    public static PayFragment newInstance(Bundle bundle) {
        PayFragment fragment = new PayFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressWarnings("rawtypes")
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                @SuppressWarnings("unchecked") PayResult payResult = new PayResult((Map) msg.obj);
                payResult.parseResult();
                String resultStatus = payResult.getResultStatus();
                String memo = payResult.getMemo();
                if (TextUtils.equals(resultStatus, "9000")) {
                    finishWithCoupons();
                } else if (!TextUtils.equals(resultStatus, "6001")) {
                    showToast("支付失败:" + resultStatus + "," + memo);
                }
            }
        }
    };

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result map is
     * handed back through resultHandler rather than touching the UI directly.
     */
    private void payAlipay(final String message) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map result = alipay.payV2(message, true);
                Log.i("PayFragment", "run: " + result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                resultHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Three cases, chosen by the keys in the order JSON. With a token_id, the payment goes through
     * PayPlugin.unifiedAppPay. With neither token_id nor retcode, a WeChat SDK PayReq is filled
     * from the individual fields and sent. With a retcode, only the retmsg is logged. A JSON error
     * is printed and the user gets no feedback.
     */
    private void payWechat(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("token_id")) {
                RequestMsg msg = new RequestMsg();
                msg.setTokenId(json.getString("token_id"));
                msg.setTradeType(MainApplication.WX_APP_TYPE);
                wxAppId = json.getString("appid");
                msg.setAppId(wxAppId);
                PayPlugin.unifiedAppPay(activity, msg);
            } else if (!json.has("retcode")) {
                com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
                wxAppId = json.getString("appid");
                req.appId = wxAppId;
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.nonceStr = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.packageValue = json.getString("package");
                req.sign = json.getString("sign");
                Log.i("发起微信支付", json.toString());
                wxApi.sendReq(req);
            } else {
                Log.i("PayFragment", "wepay: 返回错误" + json.getString("retmsg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The loading dialog is dismissed first, whatever the outcome. For code 0, data is a JSON
     * array string whose first element holds orderStr. "zfb" sends it to Alipay; "wx" or "wft"
     * sends it to WeChat. Empty data completes the payment without a third-party step. A non-zero
     * code shows the server's desc text. Any parse error, including a missing code, is only
     * printed.
     */
    private void handlePayResponse(JSONObject json, String type) {
        activity.getLoadingDialog().dismiss();
        try {
            int code = json.getInt("code");
            if (code == 0) {
                String data = json.optString("data", "");
                if (!data.isEmpty()) {
                    JSONArray array = new JSONArray(data);
                    String orderStr = array.getJSONObject(0).optString("orderStr");
                    if ("zfb".equals(type)) {
                        payAlipay(orderStr);
                    } else if("wx".equals(type) || "wft".equals(type)) {
                        payWechat(orderStr);
                    }
                } else {
                    finishWithCoupons();
                }
            } else {
                showToast(json.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openDetail() {
        CheckDetailActivity.start(activity, scheduleDetail);
    }

    private void initTips() {
        tipsLayout = findView(R.id.ll_tips);
        // The tips panel shows unless the "tips" preference has been set to false; the default is
        // true.
        tipsLayout.setVisibility(PrefsManager.getDefaultPrefs().getBoolean("tips", true) ? View.VISIBLE : View.GONE);
        neverTipsView = findView(R.id.tv_never_tips);
        driverInfoView = findView(R.id.view_driver_info);
    }

    /**
     * Wires the back arrow to the activity's back handling and builds the overflow menu popup with
     * tracking enabled.
     */
    private void initMore() {
        ((ImageView) findView(R.id.iv_pre)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        moreView = findView(R.id.tv_more);
        morePopup = new OrderMenuPopup(getActivity());
        morePopup.setShowTrack(true);
        morePopup.build();
    }

    private boolean isWxSupported() {
        return wxApi.isWXAppInstalled();
    }

    /**
     * When WeChat is selected but the app is not installed or not supported, a dialog says so and
     * the method returns before the loading dialog appears. Otherwise payMode becomes "wx" or
     * "zfb", and it is captured for the response callback.
     */
    private void pay() {
        final String payMode;
        if (selectedPayMode == 1) {
            if (!isWxSupported()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示");
                builder.setMessage("检测到您未安装微信或版本不支持,请选择其它支付方式");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
                return;
            }

            payMode = "wx";
        } else {
            payMode = "zfb";
        }
        activity.getLoadingDialog().show();

        // Hashtable rejects null values, so token and the trip's order number must be non-null
        // here.
        Map<String, Object> params = new Hashtable<>();
        params.put("token", this.token);
        // The order number is the same value sent to the coupon screen and the menu popup.
        params.put("orderNumber", scheduleDetail.getOrderNumber());
        params.put("payType", payMode);

        // Coupons are sent only when some were chosen. For example, ["A","B"] becomes
        // [{"couponNumber":"A"},{"couponNumber":"B"}].
        if (this.couponNumbers != null && !this.couponNumbers.isEmpty()) {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < couponNumbers.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("couponNumber", couponNumbers.get(i));
                    array.put(object);
                }
                params.put("couponList", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SoapClient client = new SoapClient();
        // The response goes to handlePayResponse together with the payMode captured above.
        client.callSoapJson(client.buildInputData("passengerPay", "getdata", params), new rx.functions.Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handlePayResponse(response, payMode);
            }
        });
    }

    /**
     * Starts empty and is replaced by the list returned from the coupon screen.
     */
    private List<String> couponNumbers = new ArrayList<>();
    /**
     * Request code 8 must match the check in onActivityResult.
     */
    private void openCoupon() {
        Intent intent = new Intent(getContext(),AvailableCouponActivity.class);
        intent.putExtra("order_number",scheduleDetail.getOrderNumber());
        startActivityForResult(intent,8);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_pay, container, false);
    }

    @Override
    protected void initData() {
        activity = (ScheduleStateActivity) getActivity();

        // The pay button stays grey and unclickable until a method is selected in onItemClick.
        payButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
        payButton.setClickable(false);

        for (int i = 0; i < payIcons.length; i++) {
            PayMethod method = new PayMethod();
            method.setIconRes(payIcons[i]);
            method.setTextRes(payNames[i]);
            method.setSubTextRes(paySubtitles[i]);
            method.setSelected(false);
            payModes.add(method);
        }

        payModeAdapter = new PayMethodAdapter(getActivity(), payModes, R.layout.item_pay_mode);
        payModeList.setAdapter(payModeAdapter);
        ListViewUtils.setListViewHeight(payModeList);

        // An empty string is used when no token has been saved.
        token = PrefsManager.getDefaultPrefs().getString("token", "");

        wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(activity, "WECHAT_APP_ID");
        wxApi.registerApp("WECHAT_APP_ID");

        // Without a Trip under schedule_detail_info, initData returns early. The driver info, menu
        // order number and fare then stay unbound.
        if (getArguments() != null) {
            scheduleDetail = (Trip) getArguments().getSerializable("schedule_detail_info");
            if (scheduleDetail == null) {
                return;
            }

            driverInfo = scheduleDetail.getPlace();
            driverInfoView.bindDriverInfo(driverInfo);

            morePopup.setOrderNumber(scheduleDetail.getOrderNumber());

            // For example, an actual amount of 25 is shown as 25 followed by the currency suffix
            // string.
            String fare = scheduleDetail.getActualMoney() + getString(R.string.yuan);
            fareView.setText(fare);
        }
    }


    private PayMethodAdapter payModeAdapter;

    @Override
    protected void setListeners() {
        moreView.setOnClickListener(this);
        neverTipsView.setOnClickListener(this);
        moreDetailView.setOnClickListener(this);
        couponView.setOnClickListener(this);
        payButton.setOnClickListener(this);
        payModeList.setOnItemClickListener(this);
    }

    @Override
    protected void findViews() {
        // initMore and initTips run here because they look up views too. findViews runs before
        // setListeners, so moreView and neverTipsView are already set when listeners are attached.
        initMore();
        initTips();
        fareView = findView(R.id.tv_fare);
        moreDetailView = findView(R.id.tv_more_detail);
        payModeList = findView(R.id.lv_pay_mode);
        couponView = findView(R.id.tv_coupon);
        payButton = findView(R.id.btn_pay);
    }

    private void toggleMore() {
        if (morePopup.isShowing()) {
            morePopup.dismiss();
        } else {
            morePopup.showAsDropDown(moreView);
        }
    }

    /**
     * Persisting false makes initTips hide the panel on later visits as well.
     */
    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        PrefsManager.getDefaultPrefs().put("tips", false);
    }

    /**
     * Passes the current coupon numbers, an empty list when none were chosen.
     */
    public void finishWithCoupons() {
        activity.submitPayment(couponNumbers);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // The result carries the discounted fare under "data" and the chosen coupon numbers under
        // "coupon_list". The fare label is replaced with "after coupon" plus the fare and currency
        // suffix, coloured across its whole length. pay() checks couponNumbers for null, since
        // this extra may be absent.
        if(requestCode == 8 && resultCode == Activity.RESULT_OK){
            String fare = data.getStringExtra("data");
            couponNumbers = data.getStringArrayListExtra("coupon_list");
            String fareStr = "券后"+fare+getString(R.string.yuan);

            SpannableStringBuilder span = new SpannableStringBuilder(fareStr);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTitleBar)), 0,fareStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fareView.setText(span);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                toggleMore();
                break;
            case R.id.tv_never_tips:
                hideTips();
                break;
            case R.id.tv_more_detail:
                openDetail();
                break;
            case R.id.btn_pay:
                pay();
                break;
            case R.id.tv_coupon:
                openCoupon();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The popup is dismissed and released only while it is showing.
        if (morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }

        super.onDestroy();
    }

    /**
     * Tapping toggles the clicked method. If it ends up selected, every other selected method is
     * cleared, matched by icon resource. Example: Alipay is selected and WeChat is tapped, so
     * WeChat becomes selected, Alipay is cleared, selectedPayMode becomes 1 and the button is
     * enabled. Tapping WeChat again deselects it and disables the button, while selectedPayMode
     * stays 1.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPayMode = position;

        PayMethod method = payModes.get(position);
        method.toggleSelected();

        payModeAdapter.notifyDataSetInvalidated();

        boolean selected = method.isSelected();
        if (selected) {
            for (PayMethod other : payModes) {
                if (other.getIconRes() != method.getIconRes() && other.isSelected()) {
                    other.setSelected(false);
                }
            }
        }

        if (selected) {
            payButton.setClickable(true);
            payButton.setBackgroundResource(R.drawable.selector_common_btn);
        } else {
            payButton.setClickable(false);
            payButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
        }

        payModeAdapter.notifyDataSetInvalidated();
    }
}
