/*
 * Thin wrappers over android.util.Log. Prepending "" means a null message is written as the text
 * "null".
 */
package com.sf.flat.support.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "SF";

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void log(String msg) {
        Log.d(TAG, "" + msg);
    }
}
