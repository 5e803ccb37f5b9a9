/*
 * Lets a logged-in user change their password. All three password fields must pass the validity
 * check before the button is enabled. When clicked, the new password and its confirmation must
 * match, and then the request is sent with the stored token. On success, the locally remembered
 * password is replaced, but only if remembering is turned on. onClick and handleModifyResponse
 * share newPassword, which carries the value across the network call.
 */
package com.priratix.ganzhixingclient.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import rx.functions.Action1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    private Button modifyButton;

    /**
     * The token is read from preferences in loadData. It is "" if none was stored, and it is sent
     * exactly as it is.
     */
    private String token;
    /**
     * The new password is stored in a field because handleModifyResponse runs later, inside the
     * network callback, and saves this value once the change succeeds.
     */
    private String newPassword;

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

        ImageView preView = findView(R.id.iv_pre);
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_modify_password);

        initToolbar();

        oldPasswordLayout = findView(R.id.til_old_pwd);
        newPasswordLayout = findView(R.id.til_new_pwd);
        confirmPasswordLayout = findView(R.id.til_confirm_pwd);

        oldPasswordEdit = oldPasswordLayout.getEditText();
        newPasswordEdit = newPasswordLayout.getEditText();
        confirmPasswordEdit = confirmPasswordLayout.getEditText();

        modifyButton = findView(R.id.btn_modify);
    }

    @Override
    protected void loadData() {
        token = PrefsManager.getDefaultPrefs().getString("token", "");
    }

    @Override
    protected void bindListeners() {
        modifyButton.setOnClickListener(this);
        // The button starts disabled. Each watcher below re-checks all three fields together.
        disableButton(modifyButton);
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // All three fields must pass isValidPassword, so typing in any one field also
                // re-checks the other two. Whether the two new entries match is checked only in
                // onClick.
                if (RegexUtils.isValidPassword(s.toString()) &&
                        RegexUtils.isValidPassword(newPasswordEdit.getText().toString()) &&
                        RegexUtils.isValidPassword(confirmPasswordEdit.getText().toString()))
                    enableButton(modifyButton);
                else
                    disableButton(modifyButton);
            }
        });

        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (RegexUtils.isValidPassword(s.toString()) &&
                        RegexUtils.isValidPassword(oldPasswordEdit.getText().toString()) &&
                        RegexUtils.isValidPassword(confirmPasswordEdit.getText().toString()))
                    enableButton(modifyButton);
                else
                    disableButton(modifyButton);
            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (RegexUtils.isValidPassword(s.toString()) &&
                        RegexUtils.isValidPassword(oldPasswordEdit.getText().toString()) &&
                        RegexUtils.isValidPassword(newPasswordEdit.getText().toString()))
                    enableButton(modifyButton);
                else
                    disableButton(modifyButton);
            }
        });
    }

    /**
     * Only modifyButton is registered with this listener, so no view-id switch is needed.
     */
    @Override
    public void onClick(View v) {
        String oldPassword = oldPasswordEdit.getText().toString();
        newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();
        // If the entries do not match, only a toast is shown: no request is sent and no loading
        // dialog appears.
        if (newPassword.equals(confirmPassword)) {
            getLoadingDialog().show();
            Map<String, Object> params = new HashMap<>();
            params.put("token", token);
            // Both passwords are Base64-encoded, in the same form LoginActivity uses for the
            // password.
            params.put("oldPassword", Base64Utils.encode(oldPassword));
            params.put("newPassword", Base64Utils.encode(newPassword));
            // User type 0 goes with the passenger login used by LoginActivity.
            params.put("userType", 0);

            SoapClient client = new SoapClient();
            client.callSoapJson(client.buildInputData("editPassword", "setdata", params), new Action1<JSONObject>() {
                @Override
                public void call(JSONObject jsonObject) {
                    handleModifyResponse(jsonObject);
                }
            });
        } else
            showToast("输入密码不一致");
    }

    private void handleModifyResponse(JSONObject jsonObject) {
        // The dialog is dismissed before the reply is parsed, so it closes on success, error and
        // exception alike.
        getLoadingDialog().dismiss();

        try {
            if (jsonObject.getInt("code") == 0) {
                showToast("修改成功");
                //更新本地密码
                if (PrefsManager.getDefaultPrefs().getBoolean("pwd", true)) {
                    String tel = PrefsManager.getDefaultPrefs().getString("TelNumber", "");
                    // The phone key is derived the same way as in LoginActivity.loadData, by
                    // removing the leading "0" from "TelNumber".
                    String phone = tel.isEmpty() ? "" : tel.substring(1);
                    PrefsManager.getDefaultPrefs().put(phone, newPassword);
                }

                finish();
            } else
                showToast(jsonObject.getString("desc"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
