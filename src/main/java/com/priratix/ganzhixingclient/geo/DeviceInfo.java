package com.priratix.ganzhixingclient.geo;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times in the formats the app stores and sends, and a short description of the device.
 */
public class DeviceInfo {

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /** Today's date, used as the crash log's file name. */
    public static String getCurrentDate() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String getCurrentTime() {
        return format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    /** Today's date, compared with the stored day of the last coupon check. */
    public static String getToday() {
        return getCurrentDate();
    }

    /** The time an order is placed. */
    public static String getNowTime() {
        return getCurrentTime();
    }

    public static String formatTime(long millis) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    public static String describe() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
