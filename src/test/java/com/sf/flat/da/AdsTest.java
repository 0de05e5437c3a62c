/*
 * Drives the ad commands (da.preload, da.play, da.closePlay, da.closeDraw, da.showBanner) through
 * AppHost.exec, the path the page uses. It then checks the callback scripts the page receives and
 * the views added to the content frame. Each array starts with the sdk number (1 or 13) and the ad
 * type, then a code id, the page callback name, a layout object or '' and, for play, a play id.
 * page() flattens the scripts so expected strings can use single quotes, and init() drains startup
 * scripts so every comparison starts empty.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sf.flat.AppHost;
import com.sf.flat.JavaScriptSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ad jobs through MainActivity and the bridge; the two ad SDKs are the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Layout with a 300 x 100 size and position x 10, y 20 in dp; the type 10 check converts 10
     * and 20 to pixels.
     */
    private static final String P = "{'iw':300,'ih':100,'w':300,'h':100,'x':10,'y':20,'it':30,'pos':0,'ce':true,'id':'0'}";
    private AppHost h;

    /**
     * Initializes both sdk numbers, then drains the scripts sent so far so that a test's first
     * page() holds only its own answers.
     */
    private void init() {
        h = AppHost.start();
        h.set("cmd.initadsdk", "1");
        h.set("cmd.initadsdk", "13");
        h.scripts();
    }

    /** The page's scripts since the last call, JSON quotes shown as '. */
    private String page() {
        // Turns escaped quotes into ' and drops the rest, joining the scripts in order with " | ":
        // a script d("{\"evt\":\"load\"}") becomes d({'evt':'load'}).
        return String.join(" | ", h.scripts()).replace("\\\"", "'").replace("\"", "");
    }

    private String run(String cmd, String arr) {
        h.exec(cmd, arr);
        return page();
    }

    private View lastContentView() {
        ViewGroup content = h.activity.findViewById(android.R.id.content);
        // The newest child of content, the view added by the latest play or banner.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private int px(int dp) {
        // Converts dp to pixels with the screen density, truncating toward zero.
        return (int) (h.activity.getResources().getDisplayMetrics().density * dp);
    }

    @Test
    public void initMakesEachNetworkOnceAndListsThem() {
        h = AppHost.start();
        // Both sdk numbers are listed before any initadsdk runs in this test.
        assertEquals("[1,13]", h.get("daList"));
        for (String sdk : new String[]{"1", "13"}) {
            assertTrue(h.set("cmd.initadsdk", sdk));
            assertEquals("d({'evt':'load'})", run("da.preload", "[" + sdk + ",7,'11','d','']"));
            h.set("cmd.initadsdk", sdk);
            // the same delegate still holds the loaded draw ad and the activity to show it in
            assertEquals("d({'evt':'close','code':9,'msg':''})", run("da.play", "[" + sdk + ",7,'11','d'," + P + ",1]"));
            run("da.closeDraw", "[" + sdk + "]");
        }
    }

    @Test
    public void everyTypeLoadsAndShowsWhereItBelongs() throws Exception {
        init();
        // Each token is "sdk,type", and the code id is '2' plus its last digit: "13,9" gives
        // [13,9,'29','v',P, and play appends ",2]".
        for (String t : "1,5 1,6 1,8 1,9 13,5 13,6 13,8 13,9".split(" ")) {
            String arr = "[" + t + ",'2" + t.charAt(t.length() - 1) + "','v'," + P;
            assertEquals("v({'evt':'load'})", run("da.preload", arr + "]"));
            assertEquals("v({'evt':'start'}) | v({'evt':'close','code':2,'msg':''})", run("da.play", arr + ",2]"));
        }
        for (String sdk : new String[]{"1", "13"}) {
            assertEquals("d({'evt':'load'})", run("da.preload", "[" + sdk + ",7,'27','d','']"));
            assertEquals("d({'evt':'close','code':9,'msg':''})", run("da.play", "[" + sdk + ",7,'27','d'," + P + ",2]"));
            run("da.closeDraw", "[" + sdk + "]");
        }
        assertEquals("b({'evt':'load'})", run("da.preload", "[1,2,'22','b'," + P + "]"));
        assertEquals("b({'evt':'start'})", run("da.play", "[1,2,'22','b'," + P + ",2]"));
        // A banner (type 2) goes into a FrameLayout added to content at bottom gravity, holding
        // the one ad view.
        FrameLayout box = (FrameLayout) lastContentView();
        assertEquals(1, box.getChildCount());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) box.getLayoutParams()).gravity);
        assertEquals("x({'evt':'load'})", run("da.preload", "[1,10,'210','x'," + P + "]"));
        // Playing type 10 while the banner is up first closes the banner with code 2 and msg
        // 'close', then places the new ad at P's x and y in pixels.
        assertEquals("b({'evt':'close','code':2,'msg':'close'}) | x({'evt':'start'})", run("da.play", "[1,10,'210','x'," + P + ",2]"));
        assertEquals(px(10), ((FrameLayout.LayoutParams) lastContentView().getLayoutParams()).leftMargin);
        assertEquals(px(20), ((FrameLayout.LayoutParams) lastContentView().getLayoutParams()).topMargin);
        run("da.closePlay", "[1]");
        assertEquals("i({'evt':'load'})", run("da.preload", "[1,3,'23','i'," + P + "]"));
        assertEquals("i({'evt':'start'})", run("da.play", "[1,3,'23','i'," + P + ",2]"));
        // Type 3 shows as a dialog; its close reaches the page only after dismissal and a looper
        // run.
        ShadowDialog.getLatestDialog().dismiss();
        h.idle(0);
        assertEquals("i({'evt':'close','code':2,'msg':''})", page());
        assertEquals("n({'evt':'load'})", run("da.preload", "[1,1,'21','n','']"));
        String s = run("da.play", "[1,1,'21','n','',2]");
        // Type 1 data comes from another thread: up to 600 rounds of a 50 ms sleep plus 10 ms of
        // clock (about 30 s of real time), gathering scripts until a 'data' event shows up.
        for (int i = 0; i < 600 && !s.contains("data"); i++) {
            Thread.sleep(50);
            h.idle(10);
            s += page();
        }
        assertTrue(s.contains("n({'evt':'data','data':") && s.contains("ad 21"));
        // The banner is a RelativeLayout whose width is iw (100 dp) in pixels.
        run("da.showBanner", "[1,{'x':1,'y':2,'iw':100,'ih':50}]");
        assertTrue(lastContentView() instanceof RelativeLayout);
        assertEquals(px(100), lastContentView().getLayoutParams().width);
    }

    @Test
    public void playWithoutPreloadLoadsThenPlaysAndSecondPreloadOnlySwapsCallback() {
        init();
        // A play with no preload first loads, then starts and closes, without a separate load
        // event reaching the page.
        assertEquals("p({'evt':'start'}) | p({'evt':'close','code':2,'msg':''})", run("da.play", "[13,9,'39','p','',3]"));
        // Sent straight through JavaScriptSupport and not read, so the next page() also holds
        // anything it caused; only the second callback hears the load.
        JavaScriptSupport.get().exec("da.preload", "[1,6,'36','first','']");
        assertEquals("second({'evt':'load'})", run("da.preload", "[1,6,'36','second','']"));
    }

    @Test
    public void closePlayAndCloseDrawTakeTheAdDownWithCode2() {
        init();
        run("da.preload", "[1,2,'42','b'," + P + "]");
        run("da.play", "[1,2,'42','b'," + P + ",4]");
        View box = lastContentView();
        assertEquals("b({'evt':'close','code':2,'msg':'close'})", run("da.closePlay", "[1]"));
        // The banner's view is detached from the window, not only hidden.
        assertNull(box.getParent());
        run("da.preload", "[13,7,'47','d','']");
        run("da.play", "[13,7,'47','d'," + P + ",4]");
        assertEquals("d({'evt':'close','code':2,'msg':''})", run("da.closeDraw", "[13]"));
        // A second closeDraw with nothing shown sends nothing to the page.
        assertEquals("", run("da.closeDraw", "[13]"));
    }

    @Test
    public void harmlessMistakesAnswerThePage() {
        init();
        // Bad layouts, an unsupported type, an empty code id and '0' fail without an exception: on
        // preload as loadFail, on play as close code 8.
        assertEquals("m({'evt':'close','code':8,'msg':'参数异常'})", run("da.preload", "[1,2,'52','m',{'w':1}]"));
        assertEquals("m({'evt':'close','code':8,'msg':'参数异常'})", run("da.play", "[1,10,'510','m',{'x':1,'y':1},5]"));
        assertTrue(run("da.play", "[13,7,'57','m',{},5]").startsWith("m({'evt':'close','code':8,'msg':'org.json.JSONException"));
        assertEquals("m({'evt':'loadFail','msg':'not support'})", run("da.preload", "[1,4,'54','m','']"));
        assertEquals("m({'evt':'close','code':8,'msg':'not support'})", run("da.play", "[13,2,'52','m','',5]"));
        assertEquals("m({'evt':'loadFail','msg':'empty code id'})", run("da.preload", "[1,6,'','m','']"));
        assertEquals("m({'evt':'loadFail','msg':'posId 0'})", run("da.preload", "[13,5,'0','m','']"));
    }

    @Test
    public void adEventsReachThePageWithPlayIdTypeAndInfo() {
        init();
        // Played without preload; tapping the ad sends click to the callback and onDAEvent with
        // play id 61 and type 1.
        run("da.play", "[1,2,'62','b'," + P + ",61]");
        h.tap();
        assertEquals("b({'evt':'click'}) | onDAEvent({'pid':61,'type':1})", page());
        run("da.closePlay", "[1]");
    }
}
