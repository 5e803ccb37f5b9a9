/*
 * Runs the launch screen: every resume first shows a non-cancelable service agreement dialog until
 * the "is_agreed" preference is set. Once agreed, navigateAfterSplash checks the basic permissions
 * and, when all are held, posts a 3-second delayed jump. The jump goes to the guide on first use,
 * otherwise to login or, with a stored login, straight to the drawer screen. initContent finishes
 * early for duplicate launcher starts, and onDestroy drops the pending jump and the dialog so
 * neither outlives the activity.
 */
package com.priratix.ganzhixingclient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priratix.ganzhixingclient.activity.BaseActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.GuideActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.geo.ByteUtils;
import com.priratix.ganzhixingclient.geo.DensityUtil;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.WebHelper;
import com.priratix.ganzhixingclient.protocol.BasePacket;

public class MainActivity extends BaseActivity {

    private Handler handler = new Handler();//启动页延迟加载使用的Handler
    private android.support.v7.app.AlertDialog dialog;//用户须知弹出框

    /**
     * 检查要申请的授权是否全部获取，未全部获取时申请授权，否则延迟跳转
     */
    private void navigateAfterSplash() {
        if (permissionHelper.lacksPermissions(basicPermissions)) {//是否需要请求授权
            requestPermissions(basicPermissions);
        } else {
            //加载闪屏3秒钟后跳转到引导页或者主页
            // A jump posted at an earlier resume is dropped, so only one jump runs.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToGuideOrHome();
                }
            }, 3000);
        }
    }

    /**
     * 跳转到主页
     */
    private void navigateToHome() {
        // A stored login counts only when both the backup data and the TelNumber value are
        // non-empty; if either is missing the user is sent to login even though is_login is true.
        if (PrefsManager.getDefaultPrefs().getBoolean("is_login", false)) {
            String data = PrefsManager.getDefaultPrefs().getString("backup_data", "");
            String deviceId = PrefsManager.getDefaultPrefs().getString("TelNumber", "");
            if ("".equals(data) || "".equals(deviceId)) {
                openActivity(LoginActivity.class);
            } else {
                // The stored TelNumber is decoded from hex and set as the global device id on
                // BasePacket before DrawerActivity starts, and DrawerActivity receives the backup
                // data as the "data" extra.
                BasePacket.setDeviceId(ByteUtils.hexToBytes(deviceId));
                Intent intent = new Intent(this, DrawerActivity.class);
                intent.putExtra("data", data);
                startActivity(intent);
            }
        } else {
            openActivity(LoginActivity.class);
        }
        // Finish runs after every branch, so the splash screen is never left in the back stack
        // behind login or the drawer.
        finish();
    }

    /**
     * 跳转到引导页或者主页
     */
    private void navigateToGuideOrHome() {
        // The flag is read with a default of false, so a fresh install, which has no value yet, is
        // sent to the guide.
        if (!PrefsManager.getDefaultPrefs().getBoolean("if_first_time", false)) {
            openActivity(GuideActivity.class);
        } else {
            navigateToHome();
        }
    }

    /**
     * 对文字进行点击超链接的设置
     *
     * @param context    上下文对象
     * @param allStr     全部字符串
     * @param startIndex 开始索引
     * @param len        长度
     */
    public SpannableString makeClickableSpan(final Context context, String allStr, int startIndex, int len) {
        // Returns the text with no span when it is empty or when the start index lies at or past
        // its end.
        if (TextUtils.isEmpty(allStr) || startIndex >= allStr.length()) {
            return new SpannableString(allStr);
        }
        int endIndex = startIndex + len;
        if (endIndex > allStr.length()) {
            endIndex = allStr.length() - 1;
        }
        SpannableString spannableString = new SpannableString(allStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A tap opens the service agreement through WebHelper with this activity, not with
                // the context passed in.
                WebHelper.openServiceAgreement(MainActivity.this);
            }

            // The base version is not called, so the default link color and underline are not
            // applied; only the blue color from the given context is used and any shadow is
            // cleared.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(context.getResources().getColor(R.color.blue));
                ds.clearShadowLayer();
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the clickable
        // range.
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        //全屏设置，隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //非任务栈根且从桌面启动时直接结束，避免重复打开
        if (!isTaskRoot()) {
            // When another activity already roots this task and this start came from the launcher
            // (MAIN action plus LAUNCHER category), the task is already running, so finishing
            // returns the user to it.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        //已被带到前台时直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // The layout is set only after both early exits, so a finished duplicate never inflates
        // it.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removing callbacks cancels a pending 3-second jump, which would otherwise open the
            // next screen after this activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (dialog != null && dialog.isShowing()) {
            // Dismissing a showing dialog here keeps its window from outliving the activity.
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PrefsManager.getDefaultPrefs().getBoolean("is_agreed", false)) {
            // The dialog is built once and reused, so each later resume shows the same instance.
            if (dialog == null) {
                String title = getString(R.string.service_agreement_and_privacy_policy);
                String content = getString(R.string.service_agreement_and_privacy_policy_content);
                // The clickable range is the first place the title text appears inside the content
                // text.
                SpannableString clickableStr = makeClickableSpan(this, content, content.indexOf(title), title.length());
                TextView textView = new TextView(this);
                textView.setText(clickableStr);
                textView.setTextColor(getResources().getColor(R.color.colorBlack));
                // The 8 dp padding is converted to pixels for the current screen density.
                int padding = DensityUtil.dp2px(this, 8f);
                textView.setPadding(padding, padding, padding, padding);
                // LinkMovementMethod is needed for taps to reach the ClickableSpan; without it the
                // title text is not clickable.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // setCancelable(false) stops the back key from closing the dialog, so only the two
                // buttons can dismiss it.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setView(textView).setCancelable(false).setPositiveButton(R.string.agreed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //同意了隐私协议，跳转到正常流程
                        PrefsManager.getDefaultPrefs().put("is_agreed", true);
                        // The preference is written before navigating, so later resumes skip the
                        // dialog and go straight to navigateAfterSplash.
                        navigateAfterSplash();
                    }
                }).setNegativeButton(R.string.disagreed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference stays unset on refusal, so the dialog appears again on
                        // the next launch.
                        dialog.dismiss();
                        //不同意隐私协议，退出软件
                        finish();
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.show();
        } else {
            // Already agreed, so each resume re-runs the permission check and reposts the delayed
            // jump.
            navigateAfterSplash();
        }
    }

}
