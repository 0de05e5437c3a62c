/*
 * Checks the downloaded-home update path. A page-side "update" exec carries a zip URL, a version
 * string and a flag, and makes the activity fetch a zip from a local HTTP server. The tests then
 * watch which URL the web view last loaded and whether the loading overlay is still attached. Each
 * test gets its own server: /home.zip blocks on a latch so a test can hold the download while it
 * probes the overlay, and /missing.zip counts hits and answers 404. A second AppHost.start() shows
 * what a later launch picks up.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * The bundled home page, which the web view is expected to keep or return to whenever no
     * downloaded home is kept.
     */
    private static final String ASSET_HOME = "file:///android_asset/app/index.html";
    private HttpServer server;
    /**
     * Lets a test see that a retry really reached the server again: two hits means the first try
     * plus one retry.
     */
    private final AtomicInteger missingHits = new AtomicInteger();
    /**
     * Holds every /home.zip response until counted down; the handler waits at most 5 s, so a test
     * that never releases still gets its zip after that.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;

    @Before
    public void serve() throws Exception {
        // Built in memory for each test, with a single index.html entry, which is the page
        // expected under the h5home folder once the update is applied.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>new home</html>".getBytes());
        }
        // Port 0 lets the OS pick a free port; base is read back from the bound address
        // afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/home.zip", ex -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        server.createContext("/missing.zip", ex -> {
            missingHits.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps (about 20 s of real time), running due main-looper
     * work with idle(0) on each turn so results posted from the download thread are delivered;
     * fails the test if the condition is still false.
     */
    private static void await(AppHost host, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean loadingShown(AppHost host) {
        // The overlay is a sibling of the web view's parent, so the search runs two levels up from
        // the web view.
        ViewGroup root = (ViewGroup) ((View) host.activity.mWebView).getParent().getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LoadingView) return true;
        }
        return false;
    }

    private static String loaded(AppHost host) {
        return shadowOf((WebView) host.activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void goodZipRestartsOnNewHomeAndLaterStartsKeepIt() throws Exception {
        AppHost host = AppHost.start();
        // The third value is 0 here; the retry test passes 1 and gets a dialog on failure.
        host.exec("update", "[\"" + base + "/home.zip\",\"2\",0]");
        // The page finishes loading while the new home downloads: the hide waits.
        host.set("cmd.loading", "100");
        // Still shown because release has not been counted down yet, so the download is blocked.
        assertTrue(loadingShown(host));
        release.countDown();
        await(host, () -> loaded(host).endsWith("/h5home/index.html"));
        // A second full-progress report after the new home has loaded is what removes the overlay.
        host.set("cmd.loading", "100");
        assertTrue(!loadingShown(host));

        assertTrue(loaded(AppHost.start()).endsWith("/h5home/index.html"));
    }

    @Test
    public void missingZipDropsNewHome() throws Exception {
        AppHost host = AppHost.start();
        host.exec("update", "[\"" + base + "/missing.zip\",\"2\",0]");
        host.set("cmd.loading", "100");
        // When a download fails and the third value is 0, full progress does hide the overlay and
        // the bundled home stays.
        await(host, () -> !loadingShown(host));
        assertEquals(ASSET_HOME, loaded(host));
        assertTrue(!host.activity.hasNewHome());
    }

    @Test
    public void missingMandatoryZipOffersRetryWithStoredInfo() throws Exception {
        AppHost host = AppHost.start();
        host.exec("update", "[\"" + base + "/missing.zip\",\"2\",1]");
        await(host, () -> ShadowAlertDialog.getLatestDialog() != null);
        host.tap();
        // Tapping the dialog's button sends a second request, which uses the stored URL again.
        await(host, () -> missingHits.get() == 2);
        host.set("cmd.loading", "100");
        assertTrue(loadingShown(host));
    }

    @Test
    public void clearAllRemovesDownloadedHome() throws Exception {
        // Released before the start so that the download completes without blocking.
        release.countDown();
        AppHost host = AppHost.start();
        host.exec("update", "[\"" + base + "/home.zip\",\"2\",0]");
        await(host, () -> loaded(host).endsWith("/h5home/index.html"));
        host.set("cmd.clearAll", "");
        assertEquals(ASSET_HOME, loaded(AppHost.start()));
    }
}
