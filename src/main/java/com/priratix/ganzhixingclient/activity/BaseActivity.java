/*
 * Base activity for the app's pages: it runs a fixed setup sequence, tracks the activity in a
 * collector, and provides shared helpers for the loading dialog, error dialog, toasts, view lookup
 * and permission requests. onCreate calls the three abstract hooks in order: initContent, then
 * bindListeners, then loadData. While the page is in the foreground, a broadcast receiver listens
 * for request-failure broadcasts. A failure is passed to handleRequestError when it carries a
 * request code, and to handleError otherwise. Permission requests go to a separate permission page
 * with request code 0, and a denial reported back closes this page.
 */
package com.priratix.ganzhixingclient.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.priratix.ganzhixingclient.geo.ActivityCollector;
import com.priratix.ganzhixingclient.geo.PermissionChecker;
import com.priratix.ganzhixingclient.view.LoadingDialog;

/**
 * 基类页面
 * <ul>
 * <li>加载动画</li>
 * </ul>
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Permission groups passed to requestPermissions; WalletActivity checks cameraPermissions
     * before it starts the QR scanner.
     */
    public static String[] basicPermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created in onCreate before initContent runs, so subclasses can use it from their setup hooks
     * onward.
     */
    public PermissionChecker permissionHelper;
    private LoadingDialog loadingDialog;
    /**
     * Non-null only between onResume and onPause; the null checks keep registration and
     * unregistration paired.
     */
    private SoapQuestReceiver receiver;
    /**
     * Built on the first error and reused afterwards, so repeated errors show the same dialog
     * object again rather than stacking new ones.
     */
    private AlertDialog errorDialog;

    /**
     * Dismisses any showing loading dialog first so the error is not hidden behind it. The dialog
     * has a fixed message, a single button, and cannot be closed with the back key or by an
     * outside touch.
     */
    public AlertDialog showErrorDialog(String msg) {
        if (getLoadingDialog().isShowing()) {
            getLoadingDialog().dismiss();
        }
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("网络异常,请稍后重试");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            errorDialog = builder.create();
            errorDialog.setCanceledOnTouchOutside(false);
        }
        errorDialog.show();
        return errorDialog;
    }


    protected abstract void initContent(Bundle savedInstanceState);

    protected abstract void loadData();

    protected abstract void bindListeners();

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Default reaction to a failed request that carries a request code: it only dismisses the
     * loading dialog, and subclasses can override it to react per request.
     */
    public void handleRequestError(String msg, int requestCode) {
        if (getLoadingDialog().isShowing()) {
            getLoadingDialog().dismiss();
        }
    }

    /**
     * 请求权限
     */
    public void requestPermissions(String[] permissions) {
        // Uses request code 0, which onActivityResult below checks to close this page when the
        // permission page reports a denial.
        PermissionsActivity.startForResult(BaseActivity.this, 0, permissions);
    }

    public void handleError(String msg) {
        showErrorDialog(msg);
    }

    /**
     * Unchecked cast: the type is inferred from the assignment target, so a wrong view type
     * surfaces as a ClassCastException at the caller's line.
     */
    public <T> T findView(int id) {
        return (T) this.findViewById(id);
    }

    /**
     * Null or empty text falls back to a fixed placeholder message, which showDefaultToast relies
     * on by passing null.
     */
    public void showToast(String text) {
        Toast.makeText(this, (text == null || text.length() == 0) ? "功能尚未开发,敬请期待" : text, Toast.LENGTH_SHORT).show();
    }

    public void showDefaultToast() {
        showToast(null);
    }

    /**
     * Lazily creates one dialog per activity and returns the same instance afterwards, so show and
     * dismiss calls from different methods act on one dialog.
     */
    public LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        return loadingDialog;
    }


    /**
     * 权限页返回拒绝结果时关闭当前页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches requestPermissions().
        if (requestCode == 0 && resultCode == PermissionsActivity.RESULT_DENIED) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the collector holds the activity for its
        // whole lifetime.
        ActivityCollector.addActivity(this);
        permissionHelper = new PermissionChecker(this);
        // Hook order matters: initContent sets the layout and finds views, bindListeners attaches
        // to those views, and loadData runs last with the listeners already in place.
        initContent(savedInstanceState);
        bindListeners();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means only the activity in the foreground reacts to
        // request-failure broadcasts.
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null == receiver) {
            receiver = new SoapQuestReceiver();
            registerReceiver(receiver, new IntentFilter("soap_quest_action"));
        }
    }


    /**
     * Handles broadcasts with the soap_quest_action action; the optional requestCode extra chooses
     * between the per-request handler and the generic error dialog.
     */
    public class SoapQuestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("soap_quest_action".equals(intent.getAction())) {
                String msg = intent.getStringExtra("exception");
                // Integer.MIN_VALUE marks a missing extra, so a broadcast without requestCode goes
                // to handleError.
                int requestCode = intent.getIntExtra("requestCode", Integer.MIN_VALUE);
                if (Integer.MIN_VALUE != requestCode) {
                    handleRequestError(msg, requestCode);
                } else {
                    handleError(msg);
                }
            }
        }
    }
}
