/*
 * Shows a QR code for transferring a coupon out. The screen takes the coupon number from the
 * launching intent and the token from saved preferences, then asks the SOAP service to approve the
 * transfer. Only a reply code of 0 leads to building the QR image locally from the coupon number
 * and token. Tapping the code image repeats the request and regenerates the image, and the bitmap
 * is released when the screen is destroyed.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.DensityUtil;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

import org.json.JSONException;
import org.json.JSONObject;

import zxing.activity.CaptureActivity;

/*
转出优惠券的二维码
 */
public class TransOutByQRCodeActivity extends BaseActivity {
    private ImageView refreshView;
    private ImageView codeImage;
    private Bitmap qrBitmap;
    private String token;
    private String couponNumber;

    /**
     * Opens the screen for a result with request code 0, passing the coupon number and the
     * caller's list position as extras.
     */
    public static void start(Activity activity, String couponNumber, int position) {
        Intent intent = new Intent(activity, TransOutByQRCodeActivity.class);
        intent.putExtra("couponNumber", couponNumber);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The dialog is dismissed before parsing, so it also closes when the reply has no code field
     * and getInt throws; a non-zero code shows the server's desc text instead of a QR code.
     */
    private void onCouponResponse(JSONObject object) {
        getLoadingDialog().dismiss();
        try {
            int code = object.getInt("code");
            if (code == 0) {
                showToast("正在生成二维码...");
                generateQrCode();
            } else
                showToast(object.getString("desc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the coupon number, token and a tp of 0 in an inner JSON object and stores its string
     * under d, next to t set to 0. The result is Base64-encoded and drawn as a square QR code, 200
     * dp per side converted to pixels.
     */
    private void generateQrCode() {
        try {
            JSONObject data = new JSONObject();
            data.put("cn", couponNumber);
            data.put("tk", token);
            data.put("tp", 0);
            JSONObject object = new JSONObject();
            object.put("t", 0);
            object.put("d", data.toString());
            String qrText = object.toString();
            if (!TextUtils.isEmpty(qrText)) {
                //生成二维码
                qrBitmap = CaptureActivity.createQRCode(Base64Utils.encode(qrText), DensityUtil.dp2px(this, 200.0F), DensityUtil.dp2px(this, 200.0F));
                // The bitmap is kept in a field so onDestroy can recycle it.
                codeImage.setImageBitmap(qrBitmap);
            } else
                showToast("数据错误,生成二维码失败!");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        setSupportActionBar(findView(R.id.toolbar));
        ((ImageView) findView(R.id.iv_pre)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadCouponData() {
        getLoadingDialog().show();
        //必选参数
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("userType", 0);
        params.put("couponNumber", couponNumber);
        SoapClient client = new SoapClient();
        client.callSoapJson(client.buildInputData("transOutCoupon", "getdata", params), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                onCouponResponse(response);
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_trans_out_by_qrcode);
        initViews();
        codeImage = findView(R.id.iv_code);
        // Both fields hold the same iv_code view, so tapping the QR image starts a new request.
        refreshView = findView(R.id.iv_code);
    }

    @Override
    protected void loadData() {
        // When no token has been saved, an empty string is sent.
        token = PrefsManager.getDefaultPrefs().getString("token", "");
        couponNumber = getIntent().getStringExtra("couponNumber");
        getIntent().getIntExtra("position", -1);
        loadCouponData();
    }

    @Override
    protected void bindListeners() {
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCouponData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the pixel memory, and clearing the field keeps a second call from
        // touching a recycled bitmap.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        super.onDestroy();
    }
}
