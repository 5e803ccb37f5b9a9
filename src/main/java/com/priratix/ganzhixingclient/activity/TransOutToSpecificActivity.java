/*
 * Transfers a coupon to another user identified by phone number. The coupon number and list
 * position come from the launching intent, and the token from saved preferences. The submit button
 * starts disabled and is re-checked after every edit of the phone field, while the radio group
 * sets the recipient type sent in the request. On success the position goes back to the caller
 * with RESULT_OK and the screen closes; otherwise the server's message is shown and the form stays
 * open.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

import org.json.JSONObject;

/*
转出优惠券给特定用户
 */
public class TransOutToSpecificActivity extends BaseActivity implements View.OnClickListener {
    private String token;
    //0表示乘客，1表示司机
    private int userType = 0;
    private String couponNumber;
    /**
     * The coupon's index in the caller's list, returned on success; it is -1 when the intent
     * carries none.
     */
    private int position;

    private TextInputLayout tilPhone;
    private EditText phoneEdit;

    private RadioGroup userTypeGroup;

    private Button transOutButton;

    public static void start(Activity activity, String couponNumber, int position) {
        Intent intent = new Intent(activity, TransOutToSpecificActivity.class);
        intent.putExtra("couponNumber", couponNumber);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The dialog shown in onClick is closed first, so it also closes when reading code throws;
     * such exceptions are only printed and the screen stays open.
     */
    private void onCouponResponse(JSONObject object) {
        getLoadingDialog().dismiss();
        try {
            int code = object.getInt("code");
            if (code == 0) {
                showToast("转出成功");
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
            } else
                showToast(object.getString("desc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enabling and disabling also swap the background, so the button's look matches whether it can
     * be pressed.
     */
    private void enableButton(Button b) {
        b.setEnabled(true);
        b.setBackgroundResource(R.drawable.selector_common_btn);
    }

    private void disableButton(Button b) {
        b.setEnabled(false);
        b.setBackgroundResource(R.drawable.shape_common_btn_gray);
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

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_trans_out_to_specific);
        initViews();

        tilPhone = findView(R.id.til_tel);
        phoneEdit = tilPhone.getEditText();

        userTypeGroup = findView(R.id.rg_user_type);

        transOutButton = findView(R.id.btn_trans_out);
    }

    @Override
    protected void loadData() {
        token = PrefsManager.getDefaultPrefs().getString("token", "");
        couponNumber = getIntent().getStringExtra("couponNumber");
        position = getIntent().getIntExtra("position", -1);
    }

    @Override
    protected void bindListeners() {
        transOutButton.setOnClickListener(this);
        // Starting disabled means nothing can be sent until the phone text has passed the check
        // below.
        disableButton(transOutButton);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on the untrimmed text after each change, so one extra digit past a valid
                // number turns the button off again if isPhoneNumber rejects the longer text.
                if (RegexUtils.isPhoneNumber(s.toString()))
                    enableButton(transOutButton);
                else
                    disableButton(transOutButton);
            }
        });

        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Other ids leave userType unchanged, so it stays 0 until the driver button is
                // checked.
                switch (checkedId) {
                    case R.id.rb_driver:
                        userType = 1;
                        break;
                    case R.id.rb_passenger:
                        userType = 0;
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The dialog shown here is dismissed in onCouponResponse.
        getLoadingDialog().show();
        //必选参数
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("userType", 0);
        params.put("couponNumber", couponNumber);
        // The selected recipient type is sent under type, while userType is sent as 0; the phone
        // number is trimmed first.
        params.put("type", userType);
        params.put("phoneNumber", phoneEdit.getText().toString().trim());
        SoapClient client = new SoapClient();
        client.callSoapJson(client.buildInputData("tranOutCouponToSpecific", "setdata", params), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                onCouponResponse(response);
            }
        });
    }
}
