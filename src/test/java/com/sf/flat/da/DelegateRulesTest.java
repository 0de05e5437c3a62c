/*
 * Tests DACSJDelegate and DAKuaiShouDelegate directly against dynamic proxies put in place of
 * their SDK entry points: the private mTTAdNative field and the static KsAdSDK.MANAGER. Each proxy
 * records the second argument of every call in loads and returns null, so nothing answers until a
 * test calls the recorded listener itself. deliver(i) answers one load with a proxy ad whose
 * interaction listener lands in shown, and heard keeps the order of every callback event. MANAGER
 * is saved before each test and put back after, since a static outlives the test instance.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.kwad.sdk.KsAdSDK;
import com.kwad.sdk.export.i.IAdRequestManager;
import com.sf.flat.AppHost;
import com.sf.flat.da.callback.IDaCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The delegates' rules against SDKs that answer only when the test says so: the test holds every
 * load listener that either SDK was handed and the interaction listener of every ad it delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegateRulesTest {
    /**
     * A size-only layout, used for the express types.
     */
    private static final String P = "{'iw':300,'ih':100,'w':300,'h':100}";
    /**
     * Shared by both delegates, so indexes count calls across both SDKs in call order.
     */
    private final List<Object> loads = new ArrayList<>();
    /**
     * Entries read "name event"; close records only its code and fail keeps the message.
     */
    private final List<String> heard = new ArrayList<>();
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener shown;
    private AppHost h;
    private DACSJDelegate d;
    private DAKuaiShouDelegate ks;
    private Field ksSdk;
    private Object ksStandIn;

    @Before
    public void bindToQuietSdk() throws Exception {
        h = AppHost.start();
        d = new DACSJDelegate();
        // The DACSJDelegate gets a fresh FrameLayout as its container; the DAKuaiShouDelegate
        // below gets null.
        d.bindActivity(h.activity, new FrameLayout(h.activity));
        Field sdk = DACSJDelegate.class.getDeclaredField("mTTAdNative");
        sdk.setAccessible(true);
        // Every method of the proxy records a[1], so each load call is expected to take its
        // listener as the second argument.
        sdk.set(d, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{TTAdNative.class}, (p, m, a) -> {
            loads.add(a[1]);
            return null;
        }));
        ks = new DAKuaiShouDelegate();
        ks.bindActivity(h.activity, null);
        ksSdk = KsAdSDK.class.getDeclaredField("MANAGER");
        ksSdk.setAccessible(true);
        // Kept so that the After method can restore it.
        ksStandIn = ksSdk.get(null);
        ksSdk.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IAdRequestManager.class}, (p, m, a) -> {
            loads.add(a[1]);
            return null;
        }));
    }

    @After
    public void giveKuaishouItsStandInBack() throws Exception {
        ksSdk.set(null, ksStandIn);
    }

    private IDaCallback cb(String name) {
        return new IDaCallback() {
            public void onLoadSuccess() { heard.add(name + " load"); }
            public void onLoadFail(String msg) { heard.add(name + " fail " + msg); }
            public void onClose(int code, String msg) { heard.add(name + " close " + code); }
            public void onClick() { heard.add(name + " click"); }
            public void onStartPlay() { heard.add(name + " start"); }
            // Native data is ignored; no test here reads it.
            public void onLoadNativeBaDataSuccess(String json) { }
        };
    }

    /** The SDK delivers an ad for the load at index i. */
    private void deliver(int i) {
        ((TTAdNative.FullScreenVideoAdListener) loads.get(i)).onFullScreenVideoAdLoad((TTFullScreenVideoAd) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TTFullScreenVideoAd.class}, (p, m, a) -> {
                    // Only the setter is captured and every other ad method returns null, so shown
                    // always holds the listener of the most recently delivered ad.
                    if (m.getName().equals("setFullScreenVideoAdInteractionListener")) {
                        shown = (TTFullScreenVideoAd.FullScreenVideoAdInteractionListener) a[0];
                    }
                    return null;
                }));
    }

    @Test
    public void loadedAdIsCachedUntilPlayedOnce() {
        // The delivered ad is cached: the second preload hears load at once without a new load,
        // play shows it, and once closed the next play must load again, so loads reaches 2 and q
        // hears nothing.
        d.preload(6, "c", cb("a"), "");
        deliver(0);
        d.preload(6, "c", cb("b"), "");
        d.play(6, "c", cb("p"), "", 1);
        shown.onAdClose();
        d.play(6, "c", cb("q"), "", 2);
        assertEquals(2, loads.size());
        assertEquals("[a load, b load, p close 4]", heard.toString());
    }

    @Test
    public void loadStillPendingAfter10sTimesOutAndItsLateAnswerIsDropped() {
        // Neither load is answered: at 9999 ms nothing is heard, at 10000 ms the preload fails
        // with "timeout" and the play closes with code 5, and deliveries after that add no events.
        d.preload(6, "t", cb("a"), "");
        d.play(9, "u", cb("p"), "", 1);
        h.idle(9999);
        assertEquals("[]", heard.toString());
        h.idle(1);
        assertEquals("[a fail timeout, p close 5]", heard.toString());
        deliver(0);
        deliver(1);
        assertEquals(2, heard.size());
    }

    @Test
    public void closeCodeTellsSkippedFromShownFromNeverShown() {
        // Start, complete, skip, then close gives code 3; show then close gives code 7, and the
        // repeated onAdClose adds nothing.
        d.play(6, "k", cb("skip"), "", 1);
        deliver(0);
        shown.onAdShow();
        shown.onVideoComplete();
        shown.onSkippedVideo();
        shown.onAdClose();
        d.play(6, "k", cb("shown"), "", 2);
        deliver(1);
        shown.onAdShow();
        shown.onAdClose();
        shown.onAdClose();
        assertEquals("[skip start, skip close 3, shown start, shown close 7]", heard.toString());
    }

    @Test
    public void aTimeoutEndsOnlyTheLoadThatArmedIt() {
        // Loads at 0 ms fail at once, and plays at 5000 ms start new loads. At 10000 ms the first
        // loads' timers would fire but nothing is heard; at 15000 ms, 10 s after the plays, both
        // plays close with code 5.
        d.preload(6, "f", cb("a"), "");
        ((TTAdNative.FullScreenVideoAdListener) loads.get(0)).onError(1, "x");
        ks.preload(5, "6", cb("k"), "");
        ((IAdRequestManager.RewardVideoAdListener) loads.get(1)).onError(1, "y");
        h.idle(5000);
        d.play(6, "f", cb("p"), "", 1);
        ks.play(5, "6", cb("q"), "", 2);
        h.idle(5000);
        assertEquals("[a fail x, k fail y]", heard.toString());
        h.idle(5000);
        assertEquals("[a fail x, k fail y, p close 5, q close 5]", heard.toString());
    }

    @Test
    public void anEmptyAnswerFailsTheLoadAndLeavesNothingReady() {
        // An empty list fails the load with a null message and leaves nothing cached, so the
        // second preload makes a new call: 4 types × 2 + 2 + 1 = 11 loads, and the "again" loads
        // are never answered.
        for (int type : new int[]{2, 3, 7, 10}) {
            d.preload(type, "e" + type, cb("" + type), P);
            ((TTAdNative.NativeExpressAdListener) loads.get(loads.size() - 1)).onNativeExpressAdLoad(Collections.emptyList());
            d.preload(type, "e" + type, cb(type + " again"), P);
        }
        ks.preload(7, "5", cb("ks"), "");
        ((IAdRequestManager.DrawAdListener) loads.get(loads.size() - 1)).onDrawAdLoad(Collections.emptyList());
        ks.preload(7, "5", cb("ks again"), "");
        d.preload(1, "n", cb("1"), "");
        ((TTAdNative.NativeAdListener) loads.get(loads.size() - 1)).onNativeAdLoad(Collections.emptyList());
        assertEquals(11, loads.size());
        assertEquals("[2 fail null, 3 fail null, 7 fail null, 10 fail null, ks fail null, 1 fail ads=null]", heard.toString());
    }
}
