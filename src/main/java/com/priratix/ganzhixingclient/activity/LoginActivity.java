/*
 * Runs the login screen: it checks the phone and password as they are typed, sends them to the
 * server and, when the login succeeds, saves the session data and opens the main drawer screen.
 * initContent finds the views, and loadData and bindListeners depend on it having run first.
 * loadData fills the fields from the last saved account. Each edit re-runs the input checks, which
 * turn the login button on or off. login sends the request, and handleLoginResponse handles the
 * reply. Several stored preferences are shared with other screens: the "TelNumber" phone with its
 * leading "0", one password entry per phone, the "pwd" remember flag and "is_login".
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.ByteUtils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.protocol.BasePacket;

import rx.functions.Action1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout phoneLayout;
    private TextInputLayout passwordLayout;

    private EditText phoneEdit;
    private EditText passwordEdit;

    private Button loginButton;
    private TextView registerText;
    private TextView forgetPasswordText;

    private LinearLayout rememberLayout;
    private CheckBox rememberCheckBox;

    /**
     * These hold the values from the last login attempt, so handleLoginResponse saves the same
     * phone and password that were sent, even if the user edits the fields while the request is
     * still running.
     */
    private String phone;
    private String password;

    /**
     * The gray background goes with the disabled state, so the button looks inactive whenever it
     * cannot be pressed.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setBackgroundResource(R.drawable.shape_common_btn_gray);
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setBackgroundResource(R.drawable.selector_common_btn);
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
    }

    /**
     * Reads the fields only at click time; the button can be clicked only after both input checks
     * in bindListeners have passed.
     */
    private void login() {
        phone = phoneEdit.getText().toString();
        password = passwordEdit.getText().toString();

        getLoadingDialog().show();
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        // The password is sent Base64-encoded, but the field keeps the plain text so
        // handleLoginResponse can store it for the remember feature.
        params.put("password", Base64Utils.encode(password));
        params.put("clientVersion", MyApplication.getVersionName(this));
        params.put("clientOS", MyApplication.getOsInfo());

        SoapClient client = new SoapClient();

        // The request is named "passengerLogin" with mode "getdata". The JSON reply goes to the
        // callback, which must close the loading dialog that was shown above.
        client.callSoapJson(client.buildInputData("passengerLogin", "getdata", params), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                handleLoginResponse(jsonObject);
            }
        });
    }

    private void handleLoginResponse(JSONObject jsonObject) {
        // The dialog is dismissed before anything else, so the success, error and exception paths
        // all close it.
        getLoadingDialog().dismiss();

        try {
            // Code 0 means success. Any other code shows the server's "desc" text. A missing key
            // throws a JSONException, which is caught below, and the user stays on this screen.
            if (jsonObject.getInt("code") == 0) {
                showToast("登录成功");

                /**
                 * 保存手机号(前面加0)
                 */
                PrefsManager.getDefaultPrefs().put("TelNumber", "0" + phone);

                /**
                 * 更新或删除密码
                 */
                if (PrefsManager.getDefaultPrefs().getBoolean("pwd", true))
                    PrefsManager.getDefaultPrefs().put(phone, password);
                else
                    PrefsManager.getDefaultPrefs().put(phone, "");

                /**
                 * 保存deviceId到BasePacket
                 */
                BasePacket.setDeviceId(ByteUtils.hexToBytes("0" + phone));

                /**
                 * 跳转并销毁本页
                 */
                Intent intent = new Intent(this, DrawerActivity.class);
                // "data" is passed to DrawerActivity and also kept under "backup_data". If the key
                // is missing, getString throws before the screen changes, but the preference
                // writes above have already happened.
                String data = jsonObject.getString("data");
                intent.putExtra("data", data);
                PrefsManager.getDefaultPrefs().put("backup_data", data);

                // This flag records that a login succeeded; code that reads it elsewhere can skip
                // this screen.
                PrefsManager.getDefaultPrefs().put("is_login", true);
                startActivity(intent);

                // Closing this screen removes it from the back stack, so Back from the drawer does
                // not return here.
                finish();
            } else
                showToast(jsonObject.getString("desc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);

        initToolbar();

        phoneLayout = findView(R.id.til_tel);
        phoneEdit = phoneLayout.getEditText();

        passwordLayout = findView(R.id.til_pwd);
        passwordEdit = passwordLayout.getEditText();
        passwordLayout.setPasswordVisibilityToggleEnabled(false);

        loginButton = findView(R.id.btn_login);

        registerText = findView(R.id.tv_register_for_free);
        forgetPasswordText = findView(R.id.tv_forget_password);

        rememberLayout = findView(R.id.ll_remember_pwd);
        rememberCheckBox = findView(R.id.cb_remember_pwd);

        // The default is true, so the password is remembered until the user turns the box off.
        boolean checked = PrefsManager.getDefaultPrefs().getBoolean("pwd", true);
        rememberCheckBox.setChecked(checked);
    }

    @Override
    protected void loadData() {
        /**
         * 获取保存的最后一个账号/密码
         */
        String telNumber = PrefsManager.getDefaultPrefs().getString("TelNumber", "");
        // The stored number carries a leading "0" that was added at login, and substring(1)
        // removes it: "012345678901" becomes "12345678901". An empty value stays empty.
        String phoneNumber = telNumber.isEmpty() ? "" : telNumber.substring(1);
        phoneEdit.setText(phoneNumber);
        // The password is stored under the phone number as its key. The result is "" if none was
        // saved or if remembering was turned off at the last login.
        String password = PrefsManager.getDefaultPrefs().getString(phoneNumber, "");
        passwordEdit.setText(password);
    }

    @Override
    protected void bindListeners() {
        loginButton.setOnClickListener(this);
        // The button starts disabled. A watcher turns it on only after a later edit of either
        // field.
        disableButton(loginButton);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields must pass, so each watcher checks its own text and also the other
                // field's current text.
                if (RegexUtils.isPhoneNumber(s.toString()) && RegexUtils.isValidPassword(passwordEdit.getText().toString()))
                    enableButton(loginButton);
                else
                    disableButton(loginButton);
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (RegexUtils.isValidPassword(s.toString()) && RegexUtils.isPhoneNumber(phoneEdit.getText().toString()))
                    enableButton(loginButton);
                else
                    disableButton(loginButton);
            }
        });

        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        rememberLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used for both the register and the forgot-password screens. A returned
        // "tel" fills the phone field, and that edit re-runs the button check.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    String tel = data.getStringExtra("tel");
                    phoneEdit.setText(tel);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_register_for_free:
                intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_forget_password:
                intent = new Intent(this, ForgetPasswordActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_remember_pwd:
                // The box is toggled first and its new state is saved after. handleLoginResponse
                // reads that saved "pwd" flag to decide whether to keep the password.
                rememberCheckBox.toggle();
                PrefsManager.getDefaultPrefs().put("pwd", rememberCheckBox.isChecked());
                break;
            case R.id.btn_login:
                login();
                break;
            default:
                break;
        }
    }
}
