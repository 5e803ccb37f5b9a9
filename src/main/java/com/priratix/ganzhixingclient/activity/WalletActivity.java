/*
 * Wallet page with two actions: opening the coupon list, and scanning a QR code to transfer a
 * coupon into the user's account. A scan first checks camera permission and then starts the
 * capture activity with request code 1. onActivityResult Base64-decodes the scanned text and
 * parses it as JSON. A payload of type 0 carries coupon fields, which transferCoupon sends as a
 * transInCoupon SOAP call along with the token loaded in loadData; the reply is shown as a toast.
 * The loading dialog is shown before the call and dismissed by the reply handler or by
 * BaseActivity's failure receiver.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.ChatSettings;
import com.priratix.ganzhixingclient.model.Option;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import zxing.activity.CaptureActivity;

/**
 * 我的钱包
 */
public class WalletActivity extends BaseActivity implements View.OnClickListener {

    private TextView scanView;
    private TextView couponView;
    /**
     * Read from preferences in loadData; it is an empty string when none is stored.
     */
    private String token;


    /**
     * 转入优惠券
     */
    private void transferCoupon(ChatSettings coupon) {
        // Shown before the request is sent; handleTransferResult dismisses it when the reply
        // arrives.
        getLoadingDialog().show();
        Map<String, Object> propAndValues = new HashMap<>();
        propAndValues.put("token", token);
        propAndValues.put("userType", 0);
        // The ChatSettings fields carry the scanned coupon as filled in by handleScanResult:
        // account holds the coupon number, nickname the sender's token, and age the sender's type.
        propAndValues.put("couponNumber", coupon.getAccount());
        propAndValues.put("fromToken", coupon.getNickname());
        propAndValues.put("fromType", coupon.getAge());
        SoapClient client = new SoapClient();
        client.callSoapJson(client.buildInputData("transInCoupon", "setdata", propAndValues), new rx.functions.Action1<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                handleTransferResult(result);

            }
        });
    }

    private void handleTransferResult(JSONObject result) {
        getLoadingDialog().dismiss();
        try {
            // A code of 0 means success; any other code shows the server's desc text. A missing
            // key throws JSONException, which is only printed, so no toast appears in that case.
            String text = result.getInt("code") == 0 ? "转入优惠券成功" : result.getString("desc");
            showToast(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an outer JSON object with t as the payload type and d as a JSON string holding the
     * payload itself. Only type 0 is handled: it reads cn, tk and tp from d and calls
     * transferCoupon. Other types fall through with no message, and a malformed d throws
     * JSONException to the caller.
     */
    private void handleScanResult(String qrCode) throws JSONException {
        JSONObject payload = new JSONObject(qrCode);
        Option option = new Option();
        option.setCode(payload.optInt("t"));
        option.setLabel(payload.optString("d"));
        switch (option.getCode()) {
            case 0:
                JSONObject couponObj = new JSONObject(option.getLabel());
                ChatSettings coupon = new ChatSettings();
                coupon.setAccount(couponObj.optString("cn"));
                coupon.setNickname(couponObj.optString("tk"));
                coupon.setAge(couponObj.optInt("tp"));
                transferCoupon(coupon);
                break;
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wallet);
        initToolbar();
        scanView = findView(R.id.tv_scan);
        couponView = findView(R.id.tv_coupon);
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        ImageView preView = findView(R.id.iv_pre);
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 扫描二维码
     */
    private void startScan() {
        // When camera or storage permission is missing it only requests them; the user must tap
        // scan again after granting.
        if (permissionHelper.lacksPermissions(cameraPermissions)) {
            requestPermissions(cameraPermissions);
        } else {
            // Request code 1 keeps scan results apart from the permission request code 0 used by
            // BaseActivity.
            CaptureActivity.startForResult(this, 1);
        }
    }

    @Override
    protected void loadData() {
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        token = prefs.getString("token", "");
    }

    @Override
    protected void bindListeners() {
        scanView.setOnClickListener(this);
        couponView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and other request codes show nothing here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String qrCode = data.getStringExtra("result");
            String text = null;
            if (!TextUtils.isEmpty(qrCode)) {
                // Set before decoding so that a Base64 or JSON failure, both caught below, ends in
                // the unsupported-type toast. A successful parse returns early and shows no toast
                // here.
                text = "不支持的类型!";
                try {
                    qrCode = Base64Utils.decode(qrCode);
                    handleScanResult(qrCode);
                    return;
                } catch (IllegalArgumentException e) {
                } catch (JSONException e) {
                }
            } else {
                text = "扫描二维码失败,请重试!";
            }
            showToast(text);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan:
                startScan();
                break;
            case R.id.tv_coupon:
                openActivity(CouponListActivity.class);
                break;
        }
    }
}
