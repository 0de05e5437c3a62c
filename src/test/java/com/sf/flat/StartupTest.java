/*
 * Checks MainActivity's startup and its bridge properties through AppHost: what the first launch
 * starts, which web view class is chosen, how the loading overlay goes away, the values answered
 * to get, the side effects of set commands, lifecycle forwarding, and the relaunch and load-error
 * paths. Several checks read static fields of other classes (Tracking.initCount, PPC.started,
 * MobclickAgent.resumed, Utils.userId, HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE) rather than
 * Android state. A second AppHost.start() within a test shows what a later launch reads back.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.col.pp.PPC;
import com.facebook.kernel.service.intenel.work.gaga.A;
import com.reyun.tracking.sdk.Tracking;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.video.videocache.HttpProxyCacheServer;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String ASSET_HOME = "file:///android_asset/app/index.html";

    /**
     * Looks among the children of the first view under android.R.id.content; returns null once the
     * overlay has been removed, which the tests treat as hidden.
     */
    private static LoadingView loadingView(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LoadingView) return (LoadingView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void startsX5WebViewOnHomeAndHidesLoadingAtFullProgress() {
        AppHost host = AppHost.start();
        assertNotNull(shadowOf(host.activity).getLastRequestedPermission());
        // Exactly one init call on a single start.
        assertEquals(1, Tracking.initCount);
        assertTrue(PPC.started);
        assertTrue(host.activity.mWebView instanceof XWebView);
        assertEquals(ASSET_HOME, shadowOf((WebView) host.activity.mWebView).getLastLoadedUrl());
        LoadingView loading = loadingView(host.activity);
        // appPercent must grow while the clock runs 200 ms, so the overlay advances its own
        // progress before the page reports any.
        int before = loading.appPercent;
        host.idle(200);
        assertTrue(loading.appPercent > before);
        // The web view stays invisible under the overlay until the page reports full progress.
        assertEquals(View.INVISIBLE, ((View) host.activity.mWebView).getVisibility());

        // set answers true for a key it handled; the tests below rely on false for a rejected
        // value.
        assertTrue(host.set("cmd.loading", "100"));
        assertNull(loadingView(host.activity));
        assertEquals(View.VISIBLE, ((View) host.activity.mWebView).getVisibility());
        assertEquals("x5", host.get("sys.webcore"));
    }

    @Test
    public void ownPhoneUsesSystemWebView() {
        // With brand "sf" the activity picks DWebView and reports "sys" instead of "x5" for
        // sys.webcore.
        ShadowBuild.setBrand("sf");
        AppHost host = AppHost.start();
        assertTrue(host.activity.mWebView instanceof DWebView);
        assertEquals("sys", host.get("sys.webcore"));
    }

    @Test
    public void answersProperties() {
        AppHost host = AppHost.start();
        String id = host.get("deviceId");
        // 36 characters, and equal across two starts, so the id is stored rather than made anew on
        // each launch.
        assertEquals(36, id.length());
        assertEquals(id, AppHost.start().get("deviceId"));
        assertEquals("wx-app-id", host.get("wxID"));
        assertEquals("qq-app-id", host.get("qqID"));
        assertFalse(host.get("umdeviceToken").isEmpty());
        assertEquals("0", host.get("issupport"));
        assertEquals("1", host.get("prop.bgloading"));
        assertEquals("com.sf.fkyx", host.get("sys.pkgName"));
        assertEquals("official", host.get("sys.channel"));
        assertEquals("1", host.get("sys.platform"));
        assertEquals("1", host.get("sys.verCode"));
        assertEquals("1.0", host.get("sys.verName"));
        assertEquals("35", host.get("sys.build.sdkInt"));
        assertNotNull(host.get("sys.prop.ram"));

        assertTrue(host.set("uid", "u42"));
        assertEquals("u42", Utils.userId);
        // With Utils.userId cleared, get("uid") must answer from what set stored and write it back
        // into Utils.userId.
        Utils.userId = null;
        assertEquals("u42", host.get("uid"));
        assertEquals("u42", Utils.userId);
        assertTrue(host.set("gc_ver", "7"));
        assertEquals("7", Utils.clientVer);
        // An unknown key answers null rather than an empty string.
        assertNull(host.get("nokey"));
    }

    @Test
    public void runsCommands() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.set("cmd.vibration", "50"));
        assertEquals(50, shadowOf(host.activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // An empty duration is rejected.
        assertFalse(host.set("cmd.vibration", ""));

        assertTrue(host.set("cmd.clipboard", "hello"));
        assertEquals("hello", host.get("cmd.clipboard"));

        host.set("a", "1");
        host.set("b", "2");
        // Removes only the named key; b survives until clearAll below.
        assertTrue(host.set("cmd.clearData", "a"));
        assertNull(host.get("a"));
        assertEquals("2", host.get("b"));
        java.io.File cached = new java.io.File(host.activity.getCacheDir(), "x.tmp");
        assertTrue(cached.createNewFile());
        assertTrue(host.set("cmd.clearCache", ""));
        assertFalse(cached.exists());
        assertTrue(host.set("cmd.clearAll", ""));
        assertNull(host.get("b"));

        // The value is a Configuration orientation constant, which the activity turns into the
        // matching ActivityInfo requested orientation.
        assertTrue(host.set("cmd.orientation", "" + Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        assertTrue(host.set("cmd.clearbg", "2"));
        // After clearbg with "2" the web view's parent still has a fully opaque background (alpha
        // 0xff).
        assertEquals(0xff, ((View) ((View) host.activity.mWebView).getParent()).getBackground().getAlpha());

        assertTrue(host.set("cmd.open.proxy", ""));
        assertTrue(A.getInstance(host.activity).running);
        assertTrue(host.set("cmd.close.proxy", ""));
        assertFalse(A.getInstance(host.activity).running);

        host.set("cmd.MaxSysRom", "5");
        // The value is in megabytes: "5" becomes 5 * 1024 * 1024 = 5242880 bytes in the builder's
        // static default.
        assertEquals(5L * 1024 * 1024, HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE);

        // "0" turns Utils.isDebug() on and "1" turns it off; get answers the stored string.
        assertTrue(host.set("sys.build.release", "0"));
        assertTrue(Utils.isDebug());
        assertEquals("0", host.get("sys.build.release"));
        host.set("sys.build.release", "1");
        assertFalse(Utils.isDebug());
    }

    @Test
    @SuppressWarnings("removal")
    public void usedX5RelaunchesTheApp() {
        AppHost host = AppHost.start();
        // The process would end here; the exit is refused so that the relaunch can be seen.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit call is refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertTrue(host.set("cmd.usedx5", "1"));
        } finally {
            // Removed in finally so the manager does not outlive this test even if set fails.
            System.setSecurityManager(null);
        }
        // The relaunch is a MainActivity intent carrying the REBOOT extra "reboot".
        android.content.Intent relaunch = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("reboot", relaunch.getStringExtra("REBOOT"));
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void loadErrorDialogRetriesInPage() {
        AppHost host = AppHost.start();
        // After a simulated load error, tapping the dialog's button sends exactly one script,
        // location.reload(), to the page.
        host.loaderr();
        assertEquals("tapped the dialog's button 重试", host.tap());
        assertEquals(List.of("location.reload()"), host.scripts());
    }

    @Test
    public void pauseAndResumeReachWebViewAndAnalytics() {
        AppHost host = AppHost.start();
        View decor = host.activity.getWindow().getDecorView();
        // Cleared first, so a fullscreen flag seen after resume must have been set again by resume
        // itself.
        decor.setSystemUiVisibility(0);
        host.controller.pause();
        assertTrue(shadowOf((WebView) host.activity.mWebView).wasOnPauseCalled());
        assertFalse(MobclickAgent.resumed);
        host.controller.resume();
        assertTrue(MobclickAgent.resumed);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void lateX5AnswerIsIgnoredAfterTimeout() {
        AppHost host = AppHost.start();
        // 10 s of clock passes the wait for the web view init answer, so the late
        // onViewInitFinished(false) no longer replaces the XWebView; its parent keeps a single
        // child.
        host.idle(10000);
        host.activity.onViewInitFinished(false);
        host.idle(0);
        assertTrue(host.activity.mWebView instanceof XWebView);
        assertEquals(1, ((ViewGroup) ((View) host.activity.mWebView).getParent()).getChildCount());
    }

    @Test
    public void hideLogoWaitsForWebView() {
        // Built without AppHost and never idled first, so mWebView is still null when hideLogoView
        // runs, and the overlay must stay.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.hideLogoView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.mWebView);
        assertNotNull(loadingView(activity));
    }
}
