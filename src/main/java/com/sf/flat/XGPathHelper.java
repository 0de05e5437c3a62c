/*
 * Manages the downloaded H5 home under the app's files folder. getHomePath picks its index.html or
 * a fallback URL; downloadHome fetches a zip into the cache folder, unpacks it into a temporary
 * folder, then puts that folder in place of the current home; the clear methods empty the cache
 * folder, the page's stored keys, or both plus the home. All of it is blocking file and network
 * work, which is why JavaScriptSupport runs downloadHome on a worker thread.
 */
package com.sf.flat;

import android.content.Context;
import android.content.SharedPreferences;

import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.XFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where the downloaded H5 home lives, and the clearing of caches and page data.
 */
public class XGPathHelper {
    public static final String TAG = "XGPathHelper";

    private static File homeDir(Context ctx) {
        return new File(ctx.getFilesDir(), "h5home");
    }

    /**
     * The downloaded home's index.html as a file URL when it exists (or when check is off),
     * else defaultUrl.
     */
    public static String getHomePath(String defaultUrl, boolean check) {
        // Uses XFramework's context, set in XApp.onCreate, rather than a passed one.
        File index = new File(homeDir(XFramework.getApplicationContext()), "index.html");
        // With check false, the file URL is returned even when no home has been downloaded.
        if (!check || index.exists()) {
            return "file://" + index.getAbsolutePath();
        }
        return defaultUrl;
    }

    /**
     * Downloads the zip, reporting percent done, and unpacks it in place of the current home.
     */
    static boolean downloadHome(Context ctx, String zipUrl, IntConsumer progress) {
        // The zip lives in the cache folder and is removed in finally; the unpacked copy sits
        // beside the home folder, so the final rename stays within one folder.
        File zip = new File(ctx.getCacheDir(), "h5home.zip");
        File unpacked = new File(ctx.getFilesDir(), "h5home.tmp");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(zipUrl).openConnection();
            // Any status other than 200 returns false before a file is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogHelper.e(TAG, "downloadHome http " + conn.getResponseCode());
                return false;
            }
            // -1 when the server sends no length; then no progress is reported at all.
            long total = conn.getContentLengthLong();
            zip.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // e.g. 3 MB done of 12 MB reports 25; multiplying before dividing keeps whole
                    // percents.
                    if (total > 0) progress.accept((int) (done * 100 / total));
                }
            }
            // Clears leftovers of an earlier unpack so stale files don't join the new home.
            deleteAll(unpacked);
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File f = new File(unpacked, entry.getName());
                    if (entry.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            }
            File home = homeDir(ctx);
            // The old home goes only after the new one is fully unpacked; if the rename then
            // fails, false is returned, no home remains, and getHomePath with check falls back to
            // its default URL.
            deleteAll(home);
            return unpacked.renameTo(home);
        } catch (IOException e) {
            LogHelper.e(TAG, "downloadHome " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early return for a bad status, so the zip never
            // outlives the call.
            zip.delete();
        }
    }

    /**
     * Depth first: children go before their folder, since a folder with contents can't be deleted.
     * listFiles is null for a plain file or a missing path, which ends the recursion.
     */
    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        f.delete();
    }

    /**
     * The web view's and the app's caches, both under the cache folder.
     */
    public static void clearCache(Context ctx) {
        // The cache folder itself stays; only its contents go.
        File[] children = ctx.getCacheDir().listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
    }

    /**
     * That key of the page's storage, or all of it when key is empty.
     */
    public static void clearData(Context ctx, String key) {
        SharedPreferences.Editor edit = ctx.getSharedPreferences("JSlocalStorage", Context.MODE_PRIVATE).edit();
        // A null or empty key clears every stored key.
        if (key == null || key.isEmpty()) {
            edit.clear();
        } else {
            edit.remove(key);
        }
        edit.apply();
    }

    public static void clearAll(Context ctx) {
        clearCache(ctx);
        // Empty key, so every stored key goes.
        clearData(ctx, "");
        // Afterwards getHomePath with check falls back to the default URL.
        deleteAll(homeDir(ctx));
    }
}
