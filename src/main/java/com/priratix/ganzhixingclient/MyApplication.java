/*
 * Sets up the process when the app starts. attachBaseContext installs MultiDex; onCreate then
 * keeps the application context, chains a crash handler that appends reports to a daily log file,
 * and registers a lifecycle tracker. It also initializes Fresco, the Baidu map SDK with BD09LL
 * coordinates and the SOAP endpoint. The tracker counts started activities, so isAppInBackground
 * can report when none are visible, and it records the resumed activity and opens any trip left
 * pending by NotificationHelper. Static helpers give version and OS info, and onLogin and onLogout
 * start or stop the MQTT and push services through the saved context.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.geo.DeviceInfo;
import com.priratix.ganzhixingclient.geo.NotificationHelper;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.service.MqttServiceController;
import com.priratix.ganzhixingclient.service.PushService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MyApplication extends Application {

    /**
     * Set in onCreate and null before it, so the static helpers that use it depend on onCreate
     * having run.
     */
    private static Context appContext;
    /**
     * Updated on every resume; the pause and destroy callbacks do not clear it, so it keeps the
     * last resumed activity.
     */
    public static Activity currentActivity;

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; it is zero before any activity
     * starts, too.
     */
    private static int startedActivityCount = 0;//Activity开启的数目，如果为0则视为在后台

    /**
     * Holds the handler that was the default before onCreate replaced it; it may be null, which
     * the crash handler checks before delegating.
     */
    private Thread.UncaughtExceptionHandler systemHandler;

    /**
     * Installed as the default handler in onCreate. It writes each uncaught exception to a log
     * file, then hands it on to the handler it replaced.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            writeCrashLog(ex);
            if (systemHandler != null) {
                systemHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Extract the package information from the APK file through the given Context.
     * 从给出context来获取APK文件包管理信息
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Any lookup exception is printed and null is returned instead of propagating.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // by the time onCreate and later code run.
        android.support.multidex.MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        //全局异常监听，将异常输出到文件，方便查看
        systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        //注册Activity生命周期监听
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this);
        //初始化百度地图SDK
        SDKInitializer.initialize(this);
        //设置坐标类型为BD09LL
        SDKInitializer.setCoordType(CoordType.BD09LL);
        SoapClient.configureEndpoint();
    }

    /**
     * writes APP's crash message on the File
     * 将APP发生错误信息写在文件上
     */
    private void writeCrashLog(Throwable ex) {
        String state = Environment.getExternalStorageState();
        // Nothing is written unless external storage is mounted for writing.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // The log folder sits at the root of external storage and is created on the first
            // crash if it is absent.
            File destDir = new File(Environment.getExternalStorageDirectory(), "gzxPassenger");
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            try {
                // The file is named after the current date and opened in append mode, so all
                // crashes on one day go into the same file.
                FileWriter fw = new FileWriter(destDir.getAbsolutePath() + File.separator + DeviceInfo.getCurrentDate() + ".log", true);
                StringBuilder builder = new StringBuilder();
                builder.append("Time:");
                builder.append(DeviceInfo.getCurrentTime());
                builder.append("\nOS:");
                builder.append(getOsInfo());
                builder.append("\nVersion:");
                builder.append(getVersionName(appContext));
                builder.append("\n");
                builder.append(ex.getMessage());
                // Only the frames of the thrown exception are written, each as file, class, method
                // and line; its causes are not included.
                for (int i = 0; i < ex.getStackTrace().length; i++) {
                    builder.append("\nfile:");
                    builder.append(ex.getStackTrace()[i].getFileName());
                    builder.append(" class:");
                    builder.append(ex.getStackTrace()[i].getClassName());
                    builder.append(" method:");
                    builder.append(ex.getStackTrace()[i].getMethodName());
                    builder.append(" line:");
                    builder.append(ex.getStackTrace()[i].getLineNumber());
                }
                builder.append("\n");
                fw.write(builder.toString());
                fw.close();
            } catch (IOException e) {
                Log.e("crash handler", "write file failed...", e.getCause());
            }
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static String getOsInfo() {
        // Joins the OS release and device model, for example release "9" and model "X" give
        // "android9 X".
        return "android" + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    /**
     * 启动推送消息接收服务
     *
     * @param context 上下文对象
     */
    public static void startPushService(Context context) {
        context.startService(new Intent(context, PushService.class));
    }

    /**
     * 关闭推送消息接收服务
     *
     * @param context 上下文对象
     */
    public static void stopPushService(Context context) {
        context.stopService(new Intent(context, PushService.class));
    }

    /**
     * 软件是否处于后台
     */
    public static boolean isAppInBackground() {
        // True when no activity is between start and stop, which includes the time before the
        // first activity starts.
        return startedActivityCount == 0;
    }

    /**
     * 登录事件，可启动接受消息的服务
     */
    public static void onLogin() {
        // The MQTT service starts before the push service; both use the application context saved
        // in onCreate.
        MqttServiceController.start(appContext);
        startPushService(appContext);
        Log.i("MyApplication", "login: ");
    }

    /**
     * 登出事件，可关闭接受消息的服务
     */
    public static void onLogout() {
        MqttServiceController.stop(appContext);
        stopPushService(appContext);
        // Clearing is_login makes the launch screen send the user to login on the next start.
        PrefsManager.getDefaultPrefs().put("is_login", false);
        Log.i("MyApplication", "logout: ");
    }

    /**
     * setting ActivityLifecycleTracker to check the states of application's
     * components lifecycle.
     * 设置ActivityLifecycleTracker监听器，检测APP组件生命周期状态
     */
    class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            Trip trip = NotificationHelper.pendingTrip;
            if (trip != null) {
                // The pending trip is cleared before the trip screen opens, so it is opened at
                // most once even if another activity resumes right away.
                NotificationHelper.pendingTrip = null;
                ScheduleStateActivity.start(getAppContext(), trip);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }
    }
}
