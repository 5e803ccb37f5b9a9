/*
 * Shows the signed-in phone number in masked form, links to the password and phone number screens,
 * and handles account closure. Closure runs from a confirmation dialog, to a "passengerUnregister"
 * SOAP call with the stored token, to handleUnregisterResult. On success that handler clears the
 * stored number, logs out and restarts login in a fresh task. A loading dialog is shown before the
 * call and dismissed when the result arrives.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import rx.functions.Action1;

/**
 * 账号与安全界面
 */
public class AccountAndSafetyActivity extends BaseActivity implements View.OnClickListener {

    private TextView telText;//电话号码文字展示
    private LinearLayout telLayout;//电话号码点击
    private LinearLayout pwdLayout;//登入密码点击
    private LinearLayout accountLayout;//注销账号点击
    private android.support.v7.app.AlertDialog closeAccountDialog;//注销账号对话框

    /**
     * 处理注销账号信息
     *
     * @param result JSON反馈信息
     */
    private void handleUnregisterResult(JSONObject result) {
        // The loading dialog is dismissed before the result is read, so it closes on both success
        // and failure.
        getLoadingDialog().dismiss();
        try {
            int code = result.getInt("code");
            // A code of 0 means success; any other code shows the server's "desc" text. A missing
            // field throws, which is only printed, so the user sees no message.
            if (code == 0) {
                //注销账号成功，清除本地账号信息，跳转到登入界面
                showToast("注销成功");
                // With TelNumber emptied, the launch screen sends the user to login even if
                // is_login were still set.
                PrefsManager.getDefaultPrefs().put("TelNumber", "");
                MyApplication.onLogout();
                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so back
                // cannot return to these account screens after closure.
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                showToast(result.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示注销账号对话框
     */
    private void showCloseAccountDialog() {
        // The dialog is created on first use and reused for later taps.
        if (closeAccountDialog == null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.warning_close_account)
                    .setCancelable(true)
                    .setPositiveButton(R.string.close_account, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestUnregister();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            closeAccountDialog = builder.create();
        }
        closeAccountDialog.show();
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        ((ImageView) findView(R.id.iv_pre)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 进行账号注销请求
     */
    private void requestUnregister() {
        // A missing token is sent as an empty string.
        String token = PrefsManager.getDefaultPrefs().getString("token", "");
        getLoadingDialog().show();
        Map<String, Object> param = new HashMap<>();
        param.put("token", token);
        SoapClient client = new SoapClient();
        // The request names the "passengerUnregister" method with the "getdata" input, and the
        // JSON reply goes to handleUnregisterResult.
        client.callSoapJson(client.buildInputData("passengerUnregister", "getdata", param), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                handleUnregisterResult(result);
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_account_and_safety);
        initToolbar();
        telLayout = findView(R.id.ll_tel);
        telText = findView(R.id.tv_tel);
        pwdLayout = findView(R.id.ll_pwd);
        accountLayout = findView(R.id.ll_account);
    }

    @Override
    protected void loadData() {
        String tel = PrefsManager.getDefaultPrefs().getString("TelNumber", "");
        // The stored number must be at least eight characters long for both substrings. For
        // "01234567890", characters 1 to 3 give "123" and the tail from index 8 gives "890", shown
        // as "123****890".
        telText.setText(tel.substring(1, 4) + "****" + tel.substring(8));
    }

    @Override
    protected void bindListeners() {
        telLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_account:
                showCloseAccountDialog();
                break;
            case R.id.ll_pwd:
                openActivity(ModifyPasswordActivity.class);
                break;
            case R.id.ll_tel:
                openActivity(TelNumberActivity.class);
                break;
            default:
                break;
        }
    }
}
