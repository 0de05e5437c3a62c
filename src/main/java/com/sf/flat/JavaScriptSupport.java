/*
 * Exposes one shared object to the page's JavaScript and routes its calls: property reads and
 * writes, and every exec command, go to one of three delegates chosen by the command's prefix,
 * while the update command starts a hot update of the H5 home. In the other direction,
 * doJavaScript runs script in the page through MainActivity on the UI thread, and that is how
 * results reach the page. Bridge methods are called on the web view's own bridge thread, so the
 * work that touches views is posted.
 */
package com.sf.flat;

import android.webkit.JavascriptInterface;

import com.sf.flat.sj.DAJSDelegate;
import com.sf.flat.sj.SocialJSDelegate;
import com.sf.flat.sj.SystemJSDelegate;
import com.sf.flat.social.social.core.SocialHandler;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge (added to the web view as DWebView.BRIDGE_NAME) and the way back to the page.
 */
public class JavaScriptSupport {
    public static final String TAG = "JavaScriptSupport";
    /**
     * Eager single instance; the web view setup and every caller of get() share it and its three
     * delegates.
     */
    private static final JavaScriptSupport instance = new JavaScriptSupport();

    private final SystemJSDelegate systemJSDelegate = new SystemJSDelegate();
    private final DAJSDelegate daJSDelegate = new DAJSDelegate();
    private final SocialJSDelegate socialJSDelegate = new SocialJSDelegate();

    public static JavaScriptSupport get() {
        return instance;
    }

    @JavascriptInterface
    public String getProperty(String key) {
        return systemJSDelegate.getProperty(key);
    }

    @JavascriptInterface
    public boolean setProperty(String key, String value) {
        return systemJSDelegate.setProperty(key, value);
    }

    @JavascriptInterface
    public boolean exec(String cmd, String jsonArray) {
        try {
            // A null or empty argument string is read as an empty array, so commands without
            // arguments need not pass one.
            JSONArray arr = new JSONArray(jsonArray == null || jsonArray.isEmpty() ? "[]" : jsonArray);
            // The prefixes are checked before update, and anything unmatched, including unknown
            // commands, falls through to the system delegate, whose result is returned.
            if (cmd.startsWith("da.")) {
                return daJSDelegate.onDA(cmd, arr);
            } else if (cmd.startsWith("social.")) {
                return socialJSDelegate.onSocial(cmd, arr);
            } else if (cmd.equals("update")) {
                update(arr);
                return true;
            }
            return systemJSDelegate.onSys(cmd, arr);
        } catch (JSONException e) {
            LogHelper.e(TAG, "exec " + cmd + " " + e.getMessage());
            return false;
        }
    }

    public void doJavaScript(final String script) {
        // Posted because the bridge thread may call this; if no MainActivity exists when the post
        // runs, the script is dropped.
        UIKit.post(() -> {
            MainActivity activity = MainActivity.getMainActivity();
            if (activity != null) activity.loadURLCommon("javascript:" + script);
        });
    }

    /**
     * Calls the page's function fn with arg as its one string argument.
     */
    public void doJavaScript(String fn, String arg) {
        // JSONObject.quote adds the quotes and escapes, so fn cb with arg {"evt":"load"} runs
        // cb("{\"evt\":\"load\"}") and the page receives the JSON as text.
        doJavaScript(fn + "(" + JSONObject.quote(arg) + ")");
    }

    /**
     * Hot update of the H5 home: [zipUrl, version, mandatory 0|1]. The zip is downloaded and
     * unpacked off the UI thread; MainActivity hears the outcome on the UI thread.
     */
    public void update(JSONArray info) throws JSONException {
        // Runs on the bridge thread; the array and the mandatory flag are stored on the activity
        // before the worker thread starts, so they are already in place when the outcome is
        // reported.
        final MainActivity activity = MainActivity.getMainActivity();
        final String zipUrl = info.getString(0);
        LogHelper.e(TAG, "update " + zipUrl + " ver:" + info.optString(1));
        activity.retryUpdateInfo = info;
        // optInt gives 0 when the third entry is missing, so the update is mandatory only when
        // that entry is exactly 1.
        activity.isMandatoryUpdate = info.optInt(2) == 1;
        activity.onStartDownloadHome();
        new Thread(() -> {
            // Blocking download on this worker thread; each progress percent is posted back to the
            // UI thread on its own.
            boolean ok = XGPathHelper.downloadHome(activity, zipUrl,
                    percent -> UIKit.post(() -> activity.downloadH5Progress(percent)));
            UIKit.post(() -> {
                if (ok) {
                    activity.onHomeDownloadSuccess();
                } else {
                    activity.onHomeDownloadFail();
                }
            });
        }).start();
    }

    public SocialJSDelegate getSocialJSDelegate() {
        return socialJSDelegate;
    }

    public String socialIsSupport() {
        // Returned as text, "1" or "0", for the page.
        return SocialHandler.isWXAppInstalled() ? "1" : "0";
    }
}
