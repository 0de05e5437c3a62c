/*
 * Tests the image-share bridge through AppHost: a script calls social.shareImage with a scene type
 * and the callback name "cb", a picture is picked from the gallery, and the result comes back as a
 * script that the test reads from host.scripts(). The tests rely on scripts() returning only what
 * was queued since its last call, so an empty list means no answer yet. A share fails at once
 * without the WX package. Otherwise the first of a WX answer or a resume decides the result, and
 * anything after that first result sends nothing.
 */
package com.sf.flat.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.sf.flat.AppHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    private static final String WX = "com.tencent.mm";
    /**
     * The script run on success: a call to cb whose one argument is the JSON text as a quoted
     * string, so the page gets the string, not an object.
     */
    private static final String OK = "cb(" + JSONObject.quote("{\"r\":\"ok\"}") + ")";
    private static final String FAIL = "cb(" + JSONObject.quote("{\"r\":\"fail\"}") + ")";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the app, asks to share to scene type and picks an image made here. */
    private AppHost share(boolean installed, int type) throws Exception {
        AppHost host = AppHost.start();
        if (installed) host.install(WX);
        File image = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 PNG, so the picked file is an image that can be read unless a shadow makes
            // the read fail.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Drains anything queued by start-up, so callers see only what the share itself sends.
        host.scripts();
        // The arguments are a JSON array of scene type and callback name, e.g. [2,"cb"]. "true"
        // means the request was taken, not that the share worked.
        assertEquals("true", host.exec("social.shareImage", "[" + type + ",\"cb\"]"));
        host.pick(image);
        return host;
    }

    @Test
    public void issupportTellsWhetherWeChatIsInstalled() {
        AppHost host = AppHost.start();
        assertEquals("0", host.get("issupport"));
        host.install(WX);
        assertEquals("1", host.get("issupport"));
    }

    @Test
    public void shareWithoutWeChatFailsAtOnce() throws Exception {
        // With WX missing, FAIL comes at once, without any answer or resume.
        AppHost host = share(false, 1);
        assertEquals(List.of(FAIL), host.scripts());
    }

    @Test
    public void weChatAnswerZeroAnswersOkOnce() throws Exception {
        AppHost host = share(true, 2);
        assertEquals(List.of(), host.scripts());
        host.wxanswer(0);
        assertEquals(List.of(OK), host.scripts());
        // Once OK has been sent, a later resume must not add a FAIL, even after the idle.
        host.resume();
        host.idle(300);
        assertEquals(List.of(), host.scripts());
    }

    @Test
    public void resumeWithoutAnswerFailsOnce() throws Exception {
        AppHost host = share(true, 1);
        // With no answer from WX, coming back to the app counts as a failed share.
        host.resume();
        host.idle(200);
        assertEquals(List.of(FAIL), host.scripts());
        // The second resume finds the share already settled and sends nothing.
        host.resume();
        host.idle(300);
        assertEquals(List.of(), host.scripts());
    }

    /** A gallery whose images can't be read. */
    @Implements(MediaStore.Images.Media.class)
    public static class UnreadableGallery {
        /**
         * Replaces MediaStore.Images.Media.getBitmap for the one test that names it, so every
         * picked image throws as if the file were gone.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws FileNotFoundException {
            throw new FileNotFoundException(url.toString());
        }
    }

    @Test
    @Config(shadows = UnreadableGallery.class)
    public void anImageThatCantBeReadFailsTheShare() throws Exception {
        AppHost host = share(true, 1);
        assertEquals(List.of(FAIL), host.scripts());
    }

    @Test
    public void aDestroyedActivityNoLongerOpensTheGallery() {
        AppHost old = AppHost.start();
        // Takes the permission prompt off the old activity's queue, so the check below sees only a
        // gallery launch.
        shadowOf(old.activity).getNextStartedActivityForResult(); // the permission prompt
        old.controller.pause().stop().destroy();
        AppHost host = AppHost.start();
        host.exec("social.shareImage", "[1,\"cb\"]");
        // The gallery is started from the live activity, and the destroyed one gets nothing.
        assertNotNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertNull(shadowOf(old.activity).getNextStartedActivityForResult());
    }

    @Test
    public void nonZeroCodeFails() throws Exception {
        AppHost host = share(true, 1);
        host.wxanswer(-2);
        assertEquals(List.of(FAIL), host.scripts());
    }

    @Test
    public void answersAfterTheFirstSendNothing() throws Exception {
        AppHost host = share(true, 1);
        host.wxanswer(0);
        // The second answer is dropped, since the share already answered OK.
        host.wxanswer(-2);
        assertEquals(List.of(OK), host.scripts());

        // Second half: the resume settles the share with FAIL first, so the late answer 0 sends
        // nothing.
        host = share(true, 2);
        host.resume();
        host.idle(200);
        host.wxanswer(0);
        assertEquals(List.of(FAIL), host.scripts());
    }
}
