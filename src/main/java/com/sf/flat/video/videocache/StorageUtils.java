package com.sf.flat.video.videocache;

import android.content.Context;

import java.io.File;

/**
 * The folders of the video layer: cached videos and saved covers, in the app's external cache
 * folder when there is one, else in its internal cache folder.
 */
public class StorageUtils {

    public static File getIndividualCacheDirectory(Context context) {
        return new File(getCacheDirectory(context), "video-cache");
    }

    public static File getCoverDirectory(Context context) {
        return new File(getCacheDirectory(context), "video-cover");
    }

    private static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
