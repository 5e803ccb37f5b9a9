/*
 * Resets a forgotten password in two server calls: first a verification code is requested for a
 * phone number, then that code is sent with the new password. Text watchers on the four fields
 * turn the identify and reset buttons on only while the RegexUtils checks on the fields pass, and
 * identify also stays off while a countdown runs. A successful code request sends message 0 to the
 * handler, which disables identify and starts a Timer whose ticks return as message 1.
 * updateCountdown counts those ticks down and re-enables identify when they run out. A successful
 * reset hands the phone number back to the caller.
 */
package com.priratix.ganzhixingclient.activity;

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
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import rx.functions.Action1;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private Button identifyButton;
    private Button resetButton;
    private TextInputLayout phoneLayout;
    private TextInputLayout codeLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * This is non-null while a countdown runs and null once it ends, and the phone watcher checks
     * it before enabling identify.
     */
    private Timer countdownTimer;
    /**
     * Holds the seconds still to show, and is set back to 60 when a countdown finishes.
     */
    private int countdownSeconds = 60;
    /**
     * Read from the phone field when a code is requested or a reset is sent, and returned to the
     * caller by handleResetResponse.
     */
    private String phone;
    // what 0 starts the countdown, what 1 is one countdown tick
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    updateCountdown(true);
                    break;
                case 1:
                    updateCountdown(false);
                    break;
                default:
                    break;
            }
        }
    };

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.selector_common_btn);
    }

    /**
     * Success only starts the countdown through the handler. Failure shows desc and leaves
     * identify enabled so the user can ask again.
     */
    private void handleIdentifyResponse(JSONObject jsonObject){
        getLoadingDialog().dismiss();
        try
        {
            if (jsonObject.getInt("code")==0){
                showToast("成功发送获取验证码请求");
                 handler.sendEmptyMessage(0);
            }else {
                showToast(jsonObject.getString("desc"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateCountdown(boolean start) {
        // start disables identify and launches the timer. Each later tick shows the current value
        // and then decrements it.
        if (start) {
            disableButton(identifyButton);
            startCountdown();
        } else {
            String text = "(" + countdownSeconds + ")s";
            identifyButton.setText(text);
            countdownSeconds--;
            // Example: the first tick shows (60)s, and the tick that shows (0)s brings the count
            // to -1. That makes 61 ticks about a second apart before the timer is cancelled.
            if (countdownSeconds == -1) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // Identify comes back on only if the phone field still passes isPhoneNumber.
                // Otherwise it stays off until the phone watcher turns it on.
                if (RegexUtils.isPhoneNumber(phoneInput.getText().toString()))
                    enableButton(identifyButton);
                identifyButton.setText(getString(R.string.identify));
                countdownSeconds = 60;
            }
        }
    }

    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.shape_common_btn_gray);
    }

    /**
     * On code 0 the caller gets RESULT_OK with the phone number in the "tel" extra, and the page
     * closes. Other codes show desc and keep the entered values.
     */
    private void handleResetResponse(JSONObject jsonObject){
        getLoadingDialog().dismiss();
        try
        {
            if (jsonObject.getInt("code")==0){
                showToast("重设密码成功");
                Intent intent = new Intent();
                intent.putExtra("tel", phone);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                showToast(jsonObject.getString("desc"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The phone is read at send time, so phone holds the number the code was requested for.
     */
    private void requestVerifyCode(){
        phone = phoneInput.getText().toString();
        getLoadingDialog().show();

        Map<String, Object> pairs = new HashMap<>();
        pairs.put("phone", phone);

        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("sendRandcode", "setdata", pairs);
        client.callSoapJson(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                handleIdentifyResponse(jsonObject);
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButton = findView(R.id.iv_pre);
    }

    /**
     * The two passwords must be equal before anything is sent. On a mismatch it shows a toast and
     * returns without opening the loading dialog.
     */
    private void submitReset(){
        phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        String pwd = passwordInput.getText().toString();
        String confirm = confirmPasswordInput.getText().toString();
        if (!pwd.equals(confirm)){
            showToast("输入密码不一致");
            return;
        }

        getLoadingDialog().show();
        Map<String, Object> pairs = new HashMap<>();
        pairs.put("phone", phone);
        // Only the password is Base64-encoded. The code, userType 0 and the client version and OS
        // are put in unchanged.
        pairs.put("password", Base64Utils.encode(pwd));
        pairs.put("randcode", code);
        pairs.put("userType", 0);
        pairs.put("clientVersion", MyApplication.getVersionName(this));
        pairs.put("clientOS", MyApplication.getOsInfo());

        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("forgetPassword", "setdata", pairs);
        client.callSoapJson(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                handleResetResponse(jsonObject);
            }
        });
    }

    /**
     * Any earlier timer is cancelled first so two timers never decrement countdownSeconds
     * together. A delay of 0 makes the first tick, showing (60)s, immediate, and later ticks
     * follow every 1000 ms.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_forget_password);

        initToolbar();

        identifyButton = findView(R.id.btn_identify);
        resetButton = findView(R.id.btn_reset);
        phoneLayout = findView(R.id.til_tel);
        phoneInput = phoneLayout.getEditText();
        codeLayout = findView(R.id.til_idc);
        codeInput = codeLayout.getEditText();
        passwordLayout = findView(R.id.til_pwd);
        passwordInput = passwordLayout.getEditText();
        confirmPasswordLayout = findView(R.id.til_confirm_pwd);
        confirmPasswordInput = confirmPasswordLayout.getEditText();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        identifyButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Both buttons start disabled, and only the text watchers below turn them on.
        disableButton(identifyButton);
        disableButton(resetButton);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // A valid phone turns reset on only when the other three fields also pass, and it
                // never turns reset off here. An invalid phone turns both buttons off.
                if (RegexUtils.isPhoneNumber(s.toString())) {
                    // The identify button stays disabled while a countdown is running
                    if (countdownTimer == null) {
                        enableButton(identifyButton);
                    }
                    String code = codeInput.getText().toString();
                    String pwd = passwordInput.getText().toString();
                    String pwdConfirm = confirmPasswordInput.getText().toString();
                    if (RegexUtils.isFourDigits(code) && RegexUtils.isAtLeastSixChars(pwd)
                            && RegexUtils.isAtLeastSixChars(pwdConfirm)) {
                        enableButton(resetButton);
                    }
                } else {
                    disableButton(identifyButton);
                    disableButton(resetButton);
                }
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each watcher rechecks all four fields, using s for its own field, and sets reset
                // on or off from the combined result.
                String phone = phoneInput.getText().toString();
                String pwd = passwordInput.getText().toString();
                String pwdConfirm = confirmPasswordInput.getText().toString();
                if (RegexUtils.isPhoneNumber(phone)
                        && RegexUtils.isFourDigits(s.toString())
                        && RegexUtils.isAtLeastSixChars(pwd)
                        && RegexUtils.isAtLeastSixChars(pwdConfirm)) {
                    enableButton(resetButton);
                } else {
                    disableButton(resetButton);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // These are the same four checks as in the code watcher, with s as the password.
                String phone = phoneInput.getText().toString();
                String code = codeInput.getText().toString();
                String pwdConfirm = confirmPasswordInput.getText().toString();
                if (RegexUtils.isPhoneNumber(phone)
                        && RegexUtils.isFourDigits(code)
                        && RegexUtils.isAtLeastSixChars(s.toString())
                        && RegexUtils.isAtLeastSixChars(pwdConfirm)) {
                    enableButton(resetButton);
                } else {
                    disableButton(resetButton);
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // These are the same four checks again, with s as the confirmation.
                String phone = phoneInput.getText().toString();
                String code = codeInput.getText().toString();
                String pwd = passwordInput.getText().toString();
                if (RegexUtils.isPhoneNumber(phone)
                        && RegexUtils.isFourDigits(code)
                        && RegexUtils.isAtLeastSixChars(s.toString())
                        && RegexUtils.isAtLeastSixChars(pwd)) {
                    enableButton(resetButton);
                } else {
                    disableButton(resetButton);
                }
            }
        });
    }

    @Override
    public void onClick(View v){
        switch(v.getId())
        {
            case R.id.iv_pre:
                this.finish();
                break;
            case R.id.btn_identify:
                requestVerifyCode();
                break;
            case R.id.btn_reset:
                submitReset();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A countdown still running is stopped with the page.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }
}
