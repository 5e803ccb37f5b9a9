/*
 * Wraps the private "config" SharedPreferences. getDefaultPrefs is the only way to get an instance
 * and always uses the application context, so every instance reads and writes the same file.
 */
package com.priratix.ganzhixingclient.geo;

import android.content.Context;
import android.content.SharedPreferences;

import com.priratix.ganzhixingclient.MyApplication;

/**
 * The app's settings and session values, kept in one SharedPreferences file.
 */
public class PrefsManager {
    private final SharedPreferences prefs;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static PrefsManager getDefaultPrefs() {
        return new PrefsManager(MyApplication.getAppContext());
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * apply writes to disk in the background, but the new value is readable from any instance at
     * once; a failed write is not reported.
     */
    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
