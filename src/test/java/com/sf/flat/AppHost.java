package com.sf.flat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sf.fkyx.wxapi.WXEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host's part around MainActivity: the OS (start, permission prompt, resume, the
 * gallery, installs), WeChat's answer, and the page's JavaScript through the bridge.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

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
        List<String> res = new ArrayList<>(PageShadow.scripts);
        PageShadow.scripts.clear();
        return res;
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
