package com.sf.flat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import com.sf.fkyx.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part around MainActivity: the OS (start, permission prompt, resume, the
 * gallery, installs), WeChat's answer, and the page's JavaScript through the bridge.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int dialogsSeen;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Creates, starts and resumes MainActivity, answers the permission prompt and runs the main
     * looper.
     */
    public static AppHost start() {
        PageShadow.scripts.clear();
        PageShadow.loads.clear();
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(host.activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] grants = new int[request.requestedPermissions.length];
            Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        host.idle(0);
        return host;
    }

    private JavaScriptSupport bridge() {
        return (JavaScriptSupport) shadowOf((WebView) activity.mWebView).getJavascriptInterface(DWebView.BRIDGE_NAME);
    }

    public String get(String key) {
        String res = bridge().getProperty(key);
        idle(0);
        return res;
    }

    public boolean set(String key, String value) {
        boolean res = bridge().setProperty(key, value);
        idle(0);
        return res;
    }

    public String exec(String cmd, String jsonArray) {
        boolean res = bridge().exec(cmd, jsonArray);
        idle(0);
        return "" + res;
    }

    /**
     * Runs what is due on the main looper, advancing the clock by ms.
     */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public List<String> scripts() {
        return drain(PageShadow.scripts);
    }

    /**
     * The pages that the web view loaded since the last call, scripts aside.
     */
    public List<String> loads() {
        return drain(PageShadow.loads);
    }

    private static List<String> drain(List<String> recorded) {
        List<String> res = new ArrayList<>(recorded);
        recorded.clear();
        return res;
    }

    /**
     * "TITLE | MESSAGE" of each dialog that showed since the last call; a dialog with no title
     * gives its class's name.
     */
    public List<String> dialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<String> res = new ArrayList<>();
        for (; dialogsSeen < shown.size(); dialogsSeen++) {
            Dialog dialog = shown.get(dialogsSeen);
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                res.add(alert.getTitle() + " | " + alert.getMessage());
            } else {
                CharSequence title = shadowOf(dialog).getTitle();
                res.add((TextUtils.isEmpty(title) ? dialog.getClass().getSimpleName() : title) + " | ");
            }
        }
        return res;
    }

    /**
     * The user taps: the positive button of an alert dialog that shows, else the ad in a dialog that
     * shows (the popup ad), else the ad view on top of the page (banner, express or draw).
     */
    public String tap() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
                Button button = ((AlertDialog) shown.get(i)).getButton(AlertDialog.BUTTON_POSITIVE);
                return click(button, "the dialog's button " + button.getText());
            }
        }
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return click(clickable(shown.get(i).getWindow().getDecorView()), "the ad in the popup");
            }
        }
        return click(clickable(activity.findViewById(android.R.id.content)), "the ad on the page");
    }

    private String click(View view, String what) {
        if (view == null) return "nothing to tap";
        view.performClick();
        idle(0);
        return "tapped " + what;
    }

    /**
     * The top-most shown view under view that takes clicks, or null.
     */
    private static View clickable(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = clickable(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }

    /**
     * The web view reports that its main page failed to load, as on a device without network.
     */
    public void loaderr() {
        WebView webView = (WebView) activity.mWebView;
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PageShadow.page); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        idle(0);
    }

    public void resume() {
        controller.pause().resume();
        idle(0);
    }

    /**
     * The gallery that MainActivity started returns image.
     */
    public void pick(File image) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        idle(0);
    }

    public void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * WeChat answers through its callback activity, which hands the answer on to MainActivity.
     */
    public void wxanswer(int code) {
        Intent answer = new Intent(activity, WXEntryActivity.class).putExtra("wx_errcode", code);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        if (next != null) controller.newIntent(next);
        idle(0);
    }
}
