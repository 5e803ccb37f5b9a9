/*
 * Shows the fare rules for the city of the last known location, fetched from the server when the
 * screen opens. loadData sends the city and the token. onRulesResult turns the returned array into
 * Tag objects in fees, and showFees writes them into four text views. Without a location, a dialog
 * says so and the activity closes once the dialog is dismissed. The define row passes the same
 * fees list to ValueRulesDetailActivity.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.Tag;
import com.priratix.ganzhixingclient.service.PushService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueRulesActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backView;
    private LinearLayout defineLayout;
    private TextView startFeeView, perKmFeeView, perMinFeeView, minFeeView;

    /**
     * Each Tag holds a fee type as id, its description as name and its remark in the color field.
     * The list stays empty until a successful reply arrives.
     */
    private List<Tag> fees = new ArrayList<>();

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_value_rules);
        initToolbar();
        defineLayout = findView(R.id.ll_define);
        startFeeView = findView(R.id.tv_start_fee);
        perKmFeeView = findView(R.id.tv_per_km_fee);
        perMinFeeView = findView(R.id.tv_per_min_fee);
        minFeeView = findView(R.id.tv_min_fee);
    }

    @Override
    protected void loadData() {
        BDLocation lastLocation = PushService.lastLocation;
        if (lastLocation != null) {
            String city = lastLocation.getCity();
            // A location without a city still sends the query, using a fallback city name.
            if (city == null) city = "未知";
            String token = PrefsManager.getDefaultPrefs().getString("token", "");
            getLoadingDialog().show();
            Map<String, Object> extras = new HashMap<>();
            extras.put("token", token);
            extras.put("city", city);
            SoapClient soapClient = new SoapClient();
            soapClient.callSoapJson(soapClient.buildInputData("queryRulesDetail", "getdata", extras), new rx.functions.Action1<JSONObject>() {
                @Override
                public void call(JSONObject response) {
                    onRulesResult(response);
                }
            });
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("提示");
            dialogBuilder.setMessage("没有定位城市,无法查询计价规则");
            // Both the button and a back-key cancel end in dismiss, and the dismiss listener
            // closes the activity; touching outside is disabled below.
            dialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setCancelable(true);
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            Dialog dialog = dialogBuilder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void bindListeners() {
        backView.setOnClickListener(this);
        defineLayout.setOnClickListener(this);
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        backView = findView(R.id.iv_pre);
    }

    /**
     * Fee type 0 fills the starting fee, 1 per minute, 2 per kilometre and 3 the minimum charge;
     * types 0 and 3 get a label suffix. Other types are ignored, and when a type repeats, the last
     * one wins.
     */
    private void showFees() {
        for (Tag tag : fees) {
            switch (tag.getId()) {
                case 0:
                    startFeeView.setText(tag.getName() + "起步费");
                    break;
                case 1:
                    perMinFeeView.setText(tag.getName());
                    break;
                case 2:
                    perKmFeeView.setText(tag.getName());
                    break;
                case 3:
                    minFeeView.setText(tag.getName() + "最低消费");
                    break;
            }
        }
    }

    private void onRulesResult(JSONObject response) {
        getLoadingDialog().dismiss();
        try {
            int code = response.getInt("code");
            if (code == 0) {
                // data is read as a string and parsed as a JSON array; a value that is not an
                // array throws, and the exception is only printed.
                String data = response.getString("data");
                JSONArray feeArray = new JSONArray(data);
                for (int i = 0; i < feeArray.length(); i++) {
                    JSONObject object = feeArray.getJSONObject(i);
                    Tag fee = new Tag();
                    // optInt defaults to 0, so an entry without feeType is shown as the starting
                    // fee.
                    fee.setId(object.optInt("feeType"));
                    fee.setName(object.optString("feeDesc"));
                    fee.setColor(object.optString("feeRemark"));
                    // Entries are appended to fees without clearing it first.
                    fees.add(fee);
                }
                showFees();
            } else {
                String desc = response.getString("desc");
                showToast(desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pre:
                finish();
                break;
            case R.id.ll_define:
                ValueRulesDetailActivity.launch(this, fees);
                break;
        }
    }
}
