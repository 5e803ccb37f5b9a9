/*
 * Changes the user's phone number in two steps: request an SMS code for the new number, then
 * submit number, four-digit code and stored token. Both calls go through SoapClient, and their
 * callbacks dismiss the loading dialog and check "code". A successful code request starts a
 * 60-second countdown: a Timer thread posts tick messages to countdownHandler, which updates the
 * button on the thread the handler was created on. TextWatchers keep the request button enabled
 * only for a valid number with no countdown running, and the change button only for a valid number
 * plus four digits. Success stores the new number and logs out.
 */
package com.priratix.ganzhixingclient.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TelNumberActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout phoneLayout;
    private EditText phoneInput;
    private TextInputLayout codeLayout;
    private EditText codeInput;
    private Button identifyButton;
    private Button exchangeButton;
    /**
     * Read from preferences in loadData and sent only with the change request.
     */
    private String token;
    /**
     * Set from the input by both requests; the change result stores whatever was last submitted.
     */
    private String newPhone;
    /**
     * Non-null exactly while a countdown runs; the phone TextWatcher relies on this to leave the
     * request button disabled.
     */
    private Timer countdownTimer;


    private void enableButton(Button button){
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.selector_common_btn);
    }

    /**
     * Any exception, such as a missing "code" or "desc" key, is only printed; the loading dialog
     * has already been dismissed.
     */
    private void onExchangeResult(JSONObject result){
        getLoadingDialog().dismiss();
        try {
            int code = result.getInt("code");
            if (code == 0){
                showToast("更换成功");
                //更换成功/销毁重启
                String oldTel = PrefsManager.getDefaultPrefs().getString("TelNumber","");
                String oldPhone = oldTel.isEmpty() ? "" : oldTel.substring(1);
                // Clears the preference keyed by the old bare number.
                PrefsManager.getDefaultPrefs().put(oldPhone, "");
                //存入新手机号码
                PrefsManager.getDefaultPrefs().put("TelNumber", "0" + newPhone);
                // Logs out and restarts at the login page in a fresh task, clearing the back
                // stack.
                MyApplication.onLogout();
                startActivity(new Intent(TelNumberActivity.this,LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));

            }else {
                showToast(result.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true starts a countdown; false is one tick. Each tick shows the value and then decrements
     * it. Ticks at 0 s, 1 s, … show (60)s … (1)s. At 60 s the value reaches -1 in the same call
     * and the button is restored (enabled for a valid number), so "(0)s" is never visible.
     */
    private void updateCountdown(boolean disable){
        if (disable){
            // Disabling first keeps the button from being pressed again before the first tick
            // arrives.
            disableButton(identifyButton);
            startCountdown();
        }else{
            identifyButton.setText("(" + countdownSeconds + ")s");
            countdownSeconds--;
            if (countdownSeconds == -1){
                if (countdownTimer != null) {
                    // Clearing the field lets the phone TextWatcher enable the button again.
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // The button is re-enabled only if the current input is a valid number; otherwise
                // it stays gray.
                if (RegexUtils.isPhoneNumber(phoneInput.getText().toString()))
                    enableButton(identifyButton);
                identifyButton.setText(getString(R.string.identify));
                // Reset so the next countdown starts at 60 again.
                countdownSeconds = 60;
            }
        }
    }
    private void disableButton(Button button){
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.shape_common_btn_gray);
    }

    /**
     * Message 0 starts a countdown and 1 is one tick; any other value is ignored by the early
     * return.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            boolean disable = true;
            switch (msg.what){
                case 0:disable = true;break;
                case 1:disable = false;break;
                default:return;
            }
            updateCountdown(disable);
        }
    };

    /**
     * Shared by every tick; it is changed only inside updateCountdown, which runs through the
     * handler.
     */
    private int countdownSeconds = 60;
    private void onSendCodeResult(JSONObject result){
        getLoadingDialog().dismiss();
        try {
            int code = result.getInt("code");
            if (code == 0){
                // The countdown is started by posting message 0, so it runs through
                // countdownHandler rather than directly in this callback.
                showToast("成功发送获取验证码请求");
                //验证码发送成功，倒计时60s后可发送；
                countdownHandler.sendEmptyMessage(0);
            }else {
                showToast(result.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The number is read again here, so an edit made after requesting the code is what gets
     * submitted; "userType" is always 0.
     */
    private void exchangePhone(){
        newPhone = phoneInput.getText().toString();
        String code =  codeInput.getText().toString();
        getLoadingDialog().show();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("token",token);
        parameters.put("phone",newPhone);
        parameters.put("randcode",code);
        parameters.put("userType",0);

        SoapClient soapClient = new SoapClient();
        JSONObject inputData = soapClient.buildInputData("replacePhone",
                "setdata", parameters);
        soapClient.callSoapJson(inputData,
                new rx.functions.Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject response) {
                        onExchangeResult(response);
                    }
                });
    }
    /**
     * Only the phone number is sent; the countdown starts in onSendCodeResult, not here.
     */
    private void requestCode(){
        newPhone = phoneInput.getText().toString();
        getLoadingDialog().show();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("phone",newPhone);
        SoapClient soapClient = new SoapClient();
        JSONObject inputData = soapClient.buildInputData("sendRandcode",
                "setdata", parameters);
        soapClient.callSoapJson(inputData,
                new rx.functions.Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject response) {
                        onSendCodeResult(response);
                    }
                });
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView previousPage = findView(R.id.iv_pre);
        previousPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Any earlier timer is cancelled first, so only one counts down. Delay 0 makes the first tick
     * immediate, then one every 1000 ms on the timer's own thread, which only posts a message.
     */
    private void startCountdown(){
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(1);
            }
        },0,1000);
    }
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tel_number);
        initToolbar();
        phoneLayout = findView(R.id.til_tel);
        // The inputs are the EditTexts inside their TextInputLayouts.
        phoneInput = phoneLayout.getEditText();
        codeLayout = findView(R.id.til_idc);
        codeInput = codeLayout.getEditText();
        identifyButton = findView(R.id.btn_identify);
        exchangeButton = findView(R.id.btn_exchange);
    }

    @Override
    protected void loadData() {
        // An empty string when no token is stored.
        token = PrefsManager.getDefaultPrefs().getString("token","");
    }

    @Override
    protected void bindListeners() {
        identifyButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);

        // Both buttons start disabled until the TextWatchers see valid input.
        disableButton(identifyButton);
        disableButton(exchangeButton);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (RegexUtils.isPhoneNumber(s.toString())){
                    //手机号码正确，可以发送验证码。但是需要根据发送验证码这个时候的状态，判断验证码发送按钮能否点击
                    //说白了，就是只有在输入的手机号码正确时，才需要修改验证码发送按钮的状态
                    if (countdownTimer == null) {
                        enableButton(identifyButton);
                    }
                    //手机号码正确，当前验证码也正确，交换电话号码按钮可以点击
                    if (RegexUtils.isFourDigits(codeInput.getText().toString())) {
                        enableButton(exchangeButton);
                    }
                }else {
                    disableButton(identifyButton);
                    disableButton(exchangeButton);
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (RegexUtils.isPhoneNumber(phoneInput.getText().toString()) && RegexUtils.isFourDigits(s.toString())){
                    //手机号码和验证码都正确时，才使电话号码更换按钮可以点击
                    //发送验证码按钮的状态不需要改变，因为它不依赖于当前整个界面上的输入结果
                    enableButton(exchangeButton);
                }else {
                    //手机号码或验证码不正确，使电话号码更换按钮不能点击
                    disableButton(exchangeButton);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both buttons share this listener and are told apart by view id.
            case R.id.btn_exchange:exchangePhone();break;
            case R.id.btn_identify:requestCode();break;
            default:break;
        }

    }

    @Override
    protected void onDestroy() {
        // A countdown still running is stopped with the page.
        if (countdownTimer != null) {
            // Cancelling stops further tick messages from being posted.
            countdownTimer.cancel();
        }
        super.onDestroy();
    }
}
