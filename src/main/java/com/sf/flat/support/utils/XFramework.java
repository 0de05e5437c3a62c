/*
 * Holds the application context for the app's static helpers and offers app-wide values built on
 * it: a device id kept in preferences, the push registration id, the package version, vibration
 * and the stored X5 status. setApplicationContext must run before any other method here, since
 * each of them reads appContext.
 */
package com.sf.flat.support.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Vibrator;

import com.umeng.message.PushAgent;

import java.util.UUID;

public class XFramework {
    private static final String PREFS = "XFramework";
    private static Context appContext;

    public static void setApplicationContext(Context ctx) {
        // Keeps the application context rather than the one passed in, so an activity passed here
        // is not held.
        appContext = ctx.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * Made on the first call and kept, so every later call and start gives the same id.
     */
    public static synchronized String getDeviceUUID() {
        // The method is synchronized so that two first callers can't each create and store a
        // different id.
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString("deviceUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("deviceUUID", uuid).apply();
        }
        return uuid;
    }

    public static String getUmToken() {
        return PushAgent.getInstance(appContext).getRegistrationId();
    }

    /**
     * Gives null when the package manager can't find this package; the version getters below then
     * return 0 and "".
     */
    private static PackageInfo packageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            LogHelper.e("XFramework", "packageInfo " + e.getMessage());
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static void CMDVibrator(long ms) {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(ms);
    }

    public static void setX5Status(int status) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("x5Status", status).apply();
    }
}
