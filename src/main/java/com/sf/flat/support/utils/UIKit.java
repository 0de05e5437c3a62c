/*
 * A single Handler bound to the main looper runs each posted runnable on the UI thread in posting
 * order, whatever thread posts it. postDelayed takes the delay first.
 */
package com.sf.flat.support.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main looper.
 */
public class UIKit {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(long ms, Runnable r) {
        handler.postDelayed(r, ms);
    }
}
