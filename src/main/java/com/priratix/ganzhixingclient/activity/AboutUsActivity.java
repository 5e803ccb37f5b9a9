/*
 * Shows the app version, a link to the service agreement and a hidden developer entry. Five taps
 * on the version text within one second reveal the entry, and choosing it opens a dialog whose
 * input, when it is exactly "*", opens the server settings screen.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.WebHelper;

/**
 * 关于我们界面
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView versionText;//APP版本显示控件
    private TextView hiddenMoreText;//开发人员选项
    private TextView agreementText;//服务协议和隐私政策
    private long[] clickTimes = new long[5];//点击版本号文字的时间数组，1秒内连续点击五次才显示隐藏选项

    //显示开发者选项对话框
    private void showDeveloperDialog() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("开发者选项")
                .setCancelable(true)
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String text = input.getText().toString().trim();
                        // Input is trimmed first, so a lone "*" with spaces still matches; any
                        // other input only closes the dialog.
                        if ("*".equals(text)) {
                            ModifyServerActivity.start(AboutUsActivity.this);
                        }
                    }
                });
        Dialog dialog = builder.create();
        // The dialog stays cancelable by the back key, but a touch outside it does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 初始化Toolbar，设置返回
     */
    private void initToolbar() {
        // The toolbar becomes the action bar, and its back image ends the activity.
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
        setContentView(R.layout.activity_about_us);
        initToolbar();
        versionText = findView(R.id.textView);
        hiddenMoreText = findView(R.id.tv_more);
        agreementText = findView(R.id.tv_sa_pp);
    }

    @Override
    protected void loadData() {
        // Shown as "V" followed by the version name from the package info.
        versionText.setText("V" + MyApplication.getVersionName(this));
    }

    @Override
    protected void bindListeners() {
        versionText.setOnClickListener(this);
        hiddenMoreText.setOnClickListener(this);
        agreementText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textView:
                // The array is a sliding window of the last five tap times: older times shift left
                // and the newest goes last. Taps at 100, 300, 500, 700 and 900 ms give 900 − 100 =
                // 800 ≤ 1000, which reveals the entry. Empty slots hold 0, so fewer than five taps
                // pass only when the uptime itself is within 1000 ms.
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                if (clickTimes[clickTimes.length - 1] - clickTimes[0] <= 1000) {
                    hiddenMoreText.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_more:
                showDeveloperDialog();
                break;
            case R.id.tv_sa_pp:
                WebHelper.openServiceAgreement(this);
                break;
        }
    }
}
