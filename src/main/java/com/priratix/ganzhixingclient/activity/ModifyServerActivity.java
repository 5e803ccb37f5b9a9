/*
 * Lets the user view and edit the socket server address, the web-service server address, their
 * ports and the "isJAVA" switch, all kept in the default preferences. loadData shows the stored
 * values, falling back to defaults. onClick checks that both ports are numbers before saving
 * anything. After saving, a dialog tells the user the new settings take effect after the app
 * restarts.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;

public class ModifyServerActivity extends BaseActivity implements View.OnClickListener {
    private TextInputLayout socketIpLayout;
    private TextInputLayout socketPortLayout;
    private TextInputLayout wsIpLayout;
    private TextInputLayout wsPortLayout;

    /**
     * The switch is bound to the "isJAVA" preference and is off by default.
     */
    private SwitchCompat javaSwitch;

    private Button saveButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, ModifyServerActivity.class);
        context.startActivity(intent);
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
        setContentView(R.layout.activity_modify_server);

        initToolbar();

        socketIpLayout = findView(R.id.til_si);
        socketPortLayout = findView(R.id.til_sp);
        wsIpLayout = findView(R.id.til_wi);
        wsPortLayout = findView(R.id.til_wp);

        javaSwitch = findView(R.id.sc_ws);

        saveButton = findView(R.id.btn_modify);
    }

    @Override
    protected void loadData() {
        // These defaults are shown only until values have been saved. onClick saves all five
        // values together.
        String socketIP = PrefsManager.getDefaultPrefs().getString("socketIP", "203.0.113.10");
        int socketPort = PrefsManager.getDefaultPrefs().getInt("socketPort", 12000);
        String wsIP = PrefsManager.getDefaultPrefs().getString("wsIP", "203.0.113.10");
        int wsPort = PrefsManager.getDefaultPrefs().getInt("wsPort", 8082);

        socketIpLayout.getEditText().setText(socketIP);
        // Ports are stored as ints and turned into text for the input fields, for example 12000
        // becomes "12000".
        socketPortLayout.getEditText().setText(socketPort + "");
        wsIpLayout.getEditText().setText(wsIP);
        wsPortLayout.getEditText().setText(wsPort + "");

        javaSwitch.setChecked(PrefsManager.getDefaultPrefs().getBoolean("isJAVA", false));
    }

    @Override
    protected void bindListeners() {
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String socketIP = socketIpLayout.getEditText().getText().toString().trim();
        String socketPort = socketPortLayout.getEditText().getText().toString().trim();
        String wsIP = wsIpLayout.getEditText().getText().toString().trim();
        String wsPort = wsPortLayout.getEditText().getText().toString().trim();
        int socketPortNumber;
        int wsPortNumber;
        // Both ports are parsed before anything is written. Empty or non-numeric text such as
        // "80a" shows a toast and saves none of the five values.
        try {
            socketPortNumber = Integer.parseInt(socketPort);
            wsPortNumber = Integer.parseInt(wsPort);
        } catch (NumberFormatException e) {
            showToast("端口格式不正确");
            return;
        }

        // The IP text is saved after trimming, with no format check.
        PrefsManager.getDefaultPrefs().put("socketIP", socketIP);
        PrefsManager.getDefaultPrefs().put("socketPort", socketPortNumber);
        PrefsManager.getDefaultPrefs().put("wsIP", wsIP);
        PrefsManager.getDefaultPrefs().put("wsPort", wsPortNumber);
        PrefsManager.getDefaultPrefs().put("isJAVA", javaSwitch.isChecked());

        showRestartDialog();
    }

    private void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("修改成功,重启应用后生效!");
        // The Back key closes the dialog, while tapping outside it does not, because of
        // setCanceledOnTouchOutside(false) below.
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
