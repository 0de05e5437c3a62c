/*
 * Static helpers and shared state of the app. It holds the social-share flags and callback that
 * SocialHandler reads and writes, plus user and client-version fields. It also offers resource
 * strings looked up by name, the debug switch kept by the page, clipboard access, device ids and
 * total RAM. The IMEI and clipboard reads give an empty string when there is nothing to read.
 */
package com.sf.flat.support.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Utils {
    /**
     * isSocial is true while a share waits for the social app; isSocialCB once its answer went to
     * the page.
     */
    public static boolean isSocial = false;
    public static boolean isSocialCB = false;
    /**
     * The callback name of the last share. It stays set after the answer, so isSocialCB, not this
     * field, tells whether it was already used.
     */
    private static String socialCallback = null;

    public static String userId = null;
    public static String clientVer = null;

    public static String getString(Context ctx, String name) {
        // getIdentifier gives 0 when no string resource has that name, and that case becomes null
        // here instead of an exception from getString.
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? null : ctx.getString(id);
    }

    /**
     * The page switches debug on with sys.build.release "0", stored in its JSlocalStorage.
     */
    public static boolean isDebug() {
        // Only the exact value "0" means debug. Any other value, and a missing key (which defaults
        // to "1"), means release.
        return "0".equals(XFramework.getApplicationContext()
                .getSharedPreferences("JSlocalStorage", Context.MODE_PRIVATE)
                .getString("sys.build.release", "1"));
    }

    public static String getCalback() {
        return socialCallback;
    }

    public static void setCalback(String callback) {
        socialCallback = callback;
    }

    public static void updateClientVer(String ver) {
        clientVer = ver;
    }

    public static String getSFClipboard(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // An absent clip, a clip with no items, or a first item without text (such as a URI) all
        // give "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return "";
        return clip.getItemAt(0).getText().toString();
    }

    public static void SFClipboard(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("sf", text));
    }

    /**
     * No OAID provider is bundled, so the advertising id is empty.
     */
    public static String getOaid() {
        return "";
    }

    public static String getIMEI(Context ctx) {
        return getImei(ctx, 0);
    }

    public static String getIMEI2(Context ctx) {
        return getImei(ctx, 1);
    }

    /**
     * Slot 0 is the first SIM slot and 1 the second. Throwable is caught so that a refused
     * permission, or a platform without getImei(int), gives "" instead of crashing.
     */
    private static String getImei(Context ctx, int slot) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei(slot);
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            LogHelper.e("Utils", "getImei " + e.getMessage());
            return "";
        }
    }

    /**
     * Total RAM in bytes.
     */
    public static String getTotalRam(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return "" + info.totalMem;
    }
}
