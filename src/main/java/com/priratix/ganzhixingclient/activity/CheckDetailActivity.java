/*
 * Shows the fare breakdown of a finished trip. The Trip passed to start supplies the displayed
 * price and the order number, which loadData sends with the stored token in a passengerBill
 * request while a loading dialog is shown. The first element of the reply's data array fills
 * mileage, duration and the per-category fees as plain number strings, and an error code shows the
 * reply's desc as a toast. The back icon closes the screen and the value-rules row opens
 * ValueRulesActivity.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.Trip;

import rx.functions.Action1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImage;
    private TextView priceText;
    private TextView mileageText;
    private TextView durationText;
    private TextView tripFeeText;
    private TextView highwayFeeText;
    private TextView bridgeFeeText;
    private TextView parkFeeText;
    private TextView othersFeeText;
    private LinearLayout valueRulesLayout;


    /**
     * The Trip travels as a Serializable extra under schedule_detail_info, the key loadData reads
     * back.
     */
    public static void start(Context context, Trip trip){
        Intent intent=new Intent(context,CheckDetailActivity.class);
        intent.putExtra("schedule_detail_info",trip);
        context.startActivity(intent);
    }

    private void onDetailResponse(JSONObject json){
        // Dismissed before parsing, so the loading dialog closes for every reply, including one
        // that throws below.
        getLoadingDialog().dismiss();
        try {
            int code=json.getInt("code");
            if (code==0){
                String data=json.getString("data");
                JSONArray array=new JSONArray(data);
                // Only the first element is read; an empty array throws and is only logged,
                // leaving the fields as the layout set them.
                JSONObject item=array.getJSONObject(0);
                String orderNumber=item.optString("orderNumber");
                // optDouble gives NaN for a missing key and optInt gives 0, so an absent field
                // shows as NaN or 0 rather than failing.
                double tripFee=item.optDouble("tripFee");
                double highwayFee=item.optDouble("highwayFee");
                double bridgeFee=item.optDouble("bridgeFee");
                double parkFee=item.optDouble("parkFee");
                double others=item.optDouble("others");
                double totalFee=item.optDouble("totalFee");
                double mileage=item.optDouble("mileage");
                int duration=item.optInt("duration");
                // String.valueOf prints doubles with a decimal point, e.g. 12 shows as 12.0 and
                // 8.5 as 8.5.
                mileageText.setText(String.valueOf(mileage));
                durationText.setText(String.valueOf(duration));
                tripFeeText.setText(String.valueOf(tripFee));
                highwayFeeText.setText(String.valueOf(highwayFee));
                bridgeFeeText.setText(String.valueOf(bridgeFee));
                parkFeeText.setText(String.valueOf(parkFee));
                othersFeeText.setText(String.valueOf(others));
            }else{
                showToast(json.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToolbar(){
        Toolbar toolbar= findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        backImage= findView(R.id.iv_pre);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_check_detail);
        initToolbar();
        priceText= findView(R.id.tv_price);
        mileageText= findView(R.id.tv_mileage);
        durationText= findView(R.id.tv_duration);
        tripFeeText= findView(R.id.tv_tripFee);
        highwayFeeText= findView(R.id.tv_highwayFee);
        bridgeFeeText= findView(R.id.tv_bridgeFee);
        parkFeeText= findView(R.id.tv_parkFee);
        othersFeeText= findView(R.id.tv_others);
        valueRulesLayout= findView(R.id.ll_value_rules);
    }

    @Override
    protected void loadData() {
        PrefsManager prefsManager=PrefsManager.getDefaultPrefs();
        String token=prefsManager.getString("token","");
        Trip detail= (Trip) getIntent().getSerializableExtra("schedule_detail_info");
        // The price comes from the passed Trip, not from the bill reply.
        priceText.setText(detail.getActualMoney());
        getLoadingDialog().show();
        Map<String,Object> params=new HashMap<>();
        params.put("token",token);
        params.put("orderNumber",detail.getOrderNumber());
        SoapClient client=new SoapClient();
        JSONObject inputData=client.buildInputData("passengerBill","getdata",params);
        client.callSoapJson(inputData, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                onDetailResponse(json);
            }
        });
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        // Both listeners go to onClick, which switches on the view id.
        valueRulesLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_pre:
                finish();
                break;
            case R.id.ll_value_rules:
                openActivity(ValueRulesActivity.class);
                break;
        }
    }
}
