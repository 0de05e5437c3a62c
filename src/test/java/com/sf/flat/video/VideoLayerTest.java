/*
 * Tests the video layer and its local caching proxy against an HTTP origin that runs in the test
 * on a free local port. The origin counts hits per path in hits, so a test can prove a second play
 * came from the cache. It can also hold /slow.mp4 half sent on slowGate and turn /cover.png into a
 * 404 through coverGone. Scripts drive the layer through AppHost.set and exec, the player is read
 * back through Robolectric's ShadowVideoView, and await keeps running the main looper while it
 * polls for background work. Each test gets a fresh origin from startOrigin. stopOrigin restores
 * the static cache size, releases the gate and stops the server.
 */
package com.sf.flat.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.sf.flat.AppHost;
import com.sf.flat.XApp;
import com.sf.flat.video.videocache.HttpProxyCacheServer;
import com.sf.flat.video.videocache.StorageUtils;
import com.sf.flat.video.videocache.file.Md5FileNameGenerator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoLayerTest {
    private HttpServer origin;
    /**
     * Keyed by path without the query, so /v/a.mp4?400000 and /v/a.mp4 count together.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Counted down in stopOrigin, so a handler still held on /slow.mp4 can finish.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it and the server's threads read it.
     */
    private volatile boolean coverGone;
    /**
     * Saved before any test runs, because cmd.MaxSysRom writes this static.
     */
    private final long maxSize = HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE;

    /** The remote side: /v/NAME?N is N bytes, /cover.png an image, /slow.mp4 waits half way; else 404. */
    @Before
    public void startOrigin() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a handler blocked on slowGate does not hold up other requests.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.equals("/cover.png") && !coverGone) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
                    // The length is known beforehand, so the answer carries a Content-Length.
                    ex.sendResponseHeaders(200, png.size());
                    out.write(png.toByteArray());
                } else if (path.startsWith("/v/") || path.equals("/slow.mp4")) {
                    // The size comes from the query, e.g. /v/b.mp4?100000 gives 100000 bytes, and
                    // no query gives 200000.
                    byte[] body = bytes(path, ex.getRequestURI().getQuery());
                    ex.sendResponseHeaders(200, body.length);
                    // The first half is flushed before the gate, so a reader of /slow.mp4 gets
                    // 100000 of 200000 bytes and then waits.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.equals("/slow.mp4")) slowGate.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    // A length of -1 sends the 404 with no body.
                    ex.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // A failed write, e.g. a reader that went away or a stopped origin, ends the
                // exchange instead of leaving it open.
                ex.close();
            }
        });
        origin.start();
    }

    @After
    public void stopOrigin() {
        HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE = maxSize; // cmd.MaxSysRom set it for this test only
        slowGate.countDown();
        origin.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private static byte[] bytes(String path, String size) {
        byte[] b = new byte[Integer.parseInt(size == null ? "200000" : size)];
        // Seeded by the path's hash, so the same path always gives the same bytes, and a test can
        // compare what it fetched against a fresh copy. The query changes only the length.
        new Random(path.hashCode()).nextBytes(b);
        return b;
    }

    /** Acts as the player: reads the whole answer. */
    private static byte[] fetch(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 1000 rounds of running the main looper and sleeping 10 ms, so posted work gets
        // done. The test fails if the condition is still false after that.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    private static VideoViewGame game(AppHost host, int vid) {
        // A video's view sits one child past its id, e.g. id 0 at child 1.
        return (VideoViewGame) host.activity.videoLayer.getChildAt(vid + 1);
    }

    private static ShadowVideoView player(AppHost host, int vid) {
        return shadowOf(game(host, vid).videoView);
    }

    @Test
    public void setDataPlaysThroughProxyAndSecondRequestComesFromCache() throws Exception {
        AppHost host = AppHost.start();
        String video = url("/v/a.mp4");
        assertTrue(host.set("cmd.video.setData", "0," + video));
        // Runs the main-looper work that setData posted, so the player has its path.
        host.idle(0);
        String playUrl = player(host, 0).getVideoPath();
        assertTrue(playUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(bytes("/v/a.mp4", null), fetch(playUrl));
        HttpProxyCacheServer proxy = XApp.getProxy(host.activity);
        // The proxy saves the download in the background, so the test waits for it before asking
        // again.
        await(() -> proxy.isCached(video));
        assertArrayEquals(bytes("/v/a.mp4", null), fetch(playUrl));
        // Both plays got the same bytes, but the origin saw only one request.
        assertEquals(1, (int) hits.get("/v/a.mp4"));
    }

    @Test
    public void coverShowsIsSavedAndIsReadFromTheCoverFolderNextTime() throws Exception {
        AppHost host = AppHost.start();
        String cover = url("/cover.png");
        host.set("cmd.video.setData", "0," + url("/v/a.mp4") + "," + cover);
        // The saved cover's expected place: the cover folder, named by the MD5 name of the cover
        // URL.
        File saved = new File(StorageUtils.getCoverDirectory(host.activity), new Md5FileNameGenerator().generate(cover));
        await(() -> game(host, 0).coverView.getDrawable() != null);
        await(() -> { // saved in the background: a whole image
            try {
                return ImageIO.read(saved) != null;
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(View.VISIBLE, game(host, 0).coverView.getVisibility());

        // From here the origin answers 404 for the cover and Glide's caches are emptied, so only
        // the saved file can supply the next cover.
        coverGone = true;
        Context ctx = host.activity;
        Glide.get(ctx).clearMemory();
        // Glide empties its disk cache only off the main thread, hence the thread that the test
        // waits for.
        Thread clear = new Thread(() -> Glide.get(ctx).clearDiskCache());
        clear.start();
        clear.join();
        host.set("cmd.video.setData", "1," + url("/v/b.mp4") + "," + cover);
        await(() -> game(host, 1).coverView.getDrawable() != null);
        // The origin still counts one cover request, so the second cover was read from the saved
        // file.
        assertEquals(1, (int) hits.get("/cover.png"));
    }

    @Test
    public void videoCommandsActOnTheLayersViews() throws Exception {
        AppHost host = AppHost.start();
        host.set("cmd.video.setData", "0," + url("/v/a.mp4"));
        host.set("cmd.video.setData", "1," + url("/v/b.mp4"));
        assertTrue(host.set("cmd.video.play", "0"));
        host.idle(0);
        assertEquals(ShadowVideoView.START, player(host, 0).getCurrentVideoState());
        assertEquals(ShadowVideoView.PAUSE, player(host, 1).getCurrentVideoState());
        host.set("cmd.video.pause", "");
        host.idle(0);
        assertEquals(ShadowVideoView.PAUSE, player(host, 0).getCurrentVideoState());
        assertTrue(host.set("cmd.video.setData", "0,,")); // no URL and no cover: the video stops
        assertEquals(ShadowVideoView.STOP, player(host, 0).getCurrentVideoState());
        host.set("cmd.video.resume", "1");
        host.set("cmd.video.setY", "1,10");
        host.idle(0);
        assertEquals(ShadowVideoView.START, player(host, 1).getCurrentVideoState());
        // setY takes dp, so 10 becomes 10 times the screen density in pixels.
        assertEquals(10 * host.activity.getResources().getDisplayMetrics().density, game(host, 1).getY(), 0.01);

        MediaPlayer mp = new MediaPlayer(); // the player VideoView would hold once playing
        Field f = android.widget.VideoView.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        f.set(game(host, 1).videoView, mp);
        assertTrue(host.set("enMusic", "false"));
        host.idle(0);
        // enMusic false sets the held player's volume to 0, and true sets it back to 1.
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        assertEquals("false", host.get("enMusic"));
        host.set("enMusic", "true");
        host.idle(0);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);

        VideoPageView layer = host.activity.videoLayer;
        View one = game(host, 1);
        // The command is spelled "destory" as the app expects. It takes the view out of the layer.
        host.set("cmd.video.destory", "1");
        host.idle(0);
        assertEquals(-1, layer.indexOfChild(one));
        host.set("cmd.video.create", "1");
        host.idle(0);
        // Creating id 1 again puts the child count back to what it was with two videos.
        assertEquals(3, layer.getChildCount());
    }

    @Test
    public void aDrawAdStandsInForOneVideoAtATimeAndGivesItBack() {
        AppHost host = AppHost.start();
        host.set("cmd.initadsdk", "1");
        host.exec("da.preload", "[1,7,'71','d','']");
        host.exec("da.play", "[1,7,'71','d',{'id':'0'},1]");
        // Playing a draw ad over video 0 hides that video's view.
        assertEquals(View.GONE, game(host, 0).getVisibility());
        host.exec("da.play", "[1,7,'71','e',{'id':'1'},2]");
        // An ad over another video gives video 0 back, and closeDraw gives back video 1.
        assertEquals(View.VISIBLE, game(host, 0).getVisibility());
        assertEquals(View.GONE, game(host, 1).getVisibility());
        host.exec("da.closeDraw", "[1]");
        assertEquals(View.VISIBLE, game(host, 1).getVisibility());

        host.exec("da.preload", "[1,7,'72','d','']");
        host.exec("da.play", "[1,7,'72','d',{'id':'1'},3]");
        // Destroying the video an ad stands in for must not stop a later setData for that id.
        host.set("cmd.video.destory", "1");
        assertTrue(host.set("cmd.video.setData", "1," + url("/v/a.mp4")));
    }

    @Test
    public void maxSysRomCapsTheCacheAndOlderVideosGo() throws Exception {
        AppHost host = AppHost.start();
        // Caps the proxy's cache for this test only. stopOrigin puts the static back.
        host.set("cmd.MaxSysRom", "1");
        HttpProxyCacheServer proxy = null;
        for (String name : new String[]{"/v/a.mp4", "/v/b.mp4", "/v/c.mp4"}) {
            host.set("cmd.video.setData", "0," + url(name + "?400000"));
            host.idle(0);
            proxy = XApp.getProxy(host.activity);
            fetch(player(host, 0).getVideoPath());
            String u = url(name + "?400000");
            HttpProxyCacheServer p = proxy;
            // Each 400000-byte video must be fully saved before the next one plays, so the order
            // of use is a, b, c.
            await(() -> p.isCached(u));
            // A short wait keeps the videos' use times apart, so their order is clear.
            Thread.sleep(20);
        }
        // Under the cap the oldest video, a, is gone and b is kept.
        assertFalse(proxy.isCached(url("/v/a.mp4?400000")));
        assertTrue(proxy.isCached(url("/v/b.mp4?400000")));
    }

    @Test
    public void failingVideoReachesTheErrorListenerAndTheAppGoesOn() throws Exception {
        AppHost host = AppHost.start();
        String bad = url("/missing.mp4");
        host.set("cmd.video.setData", "0," + bad);
        host.idle(0);
        HttpURLConnection c = (HttpURLConnection) new URL(player(host, 0).getVideoPath()).openConnection();
        assertEquals(404, c.getResponseCode());
        // The listener returns true, so the error counts as handled; the player is then stopped
        // and nothing is cached for the bad URL.
        assertTrue(player(host, 0).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004));
        assertEquals(ShadowVideoView.STOP, player(host, 0).getCurrentVideoState());
        assertFalse(XApp.getProxy(host.activity).isCached(bad));

        // A good URL still plays through the proxy after the error.
        host.set("cmd.video.setData", "0," + url("/v/a.mp4"));
        host.idle(0);
        assertArrayEquals(bytes("/v/a.mp4", null), fetch(player(host, 0).getVideoPath()));
    }

    @Test
    public void partialDownloadIsNotCachedAndIsDroppedWhenTheRemoteBreaksOff() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A cap of 1 << 30 bytes, so size limits play no part here.
        HttpProxyCacheServer proxy = new HttpProxyCacheServer(ctx, 1 << 30);
        String slow = url("/slow.mp4");
        HttpURLConnection c = (HttpURLConnection) new URL(proxy.getProxyUrl(slow)).openConnection();
        InputStream in = c.getInputStream();
        // 100000 is the half that the origin sends before slowGate.
        in.readNBytes(100000);
        // While downloading, the file has the MD5 name plus ".download"; only a finished file
        // counts as cached.
        File partial = new File(StorageUtils.getIndividualCacheDirectory(ctx), new Md5FileNameGenerator().generate(slow) + ".download");
        await(partial::exists);
        assertFalse(proxy.isCached(slow));
        origin.stop(0); // the remote goes away half way
        // Reads to the end of the broken stream, after which the proxy deletes the partial file.
        in.readAllBytes();
        await(() -> !partial.exists());
        assertFalse(proxy.isCached(slow));
    }

    @Test
    public void fullCacheDropsTheVideoUsedLeastLately() throws Exception {
        // 250000 bytes hold two 100000-byte videos but not three.
        HttpProxyCacheServer proxy = new HttpProxyCacheServer(RuntimeEnvironment.getApplication(), 250000);
        String a = url("/v/a.mp4?100000"), b = url("/v/b.mp4?100000"), c = url("/v/c.mp4?100000");
        // Use order a, b, a, c. When c arrives, 300000 bytes pass the cap, and b, last used before
        // a's second use, is the one dropped.
        for (String u : Arrays.asList(a, b, a, c)) {
            fetch(proxy.getProxyUrl(u));
            await(() -> proxy.isCached(u));
            Thread.sleep(20);
        }
        assertTrue(proxy.isCached(a));
        assertFalse(proxy.isCached(b));
        assertTrue(proxy.isCached(c));
    }

    @Test
    public void fileNameIsUrlMd5PlusExtensionWhenThereIsOne() {
        Md5FileNameGenerator names = new Md5FileNameGenerator();
        // The name is the MD5 hex of the whole URL, with the path's extension added even when a
        // query follows.
        assertEquals("e1da398c92eb8f367b4e112e0a9988e5.mp4", names.generate("http://cdn.example/v/clip.mp4?t=1"));
        // A dot in a folder name is no extension, because the last segment has none.
        assertEquals("fa5abc725d498a8e3076b50fb7eb479b", names.generate("http://cdn.example/dir.v2/clip"));
        assertEquals("", names.getExtension("http://cdn.example"));
    }
}
