// Stand-in for the Umeng analytics SDK (an analytics service): it keeps the session state and logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    public static long sessionContinueMillis;
    public static boolean resumed;

    public static void setSessionContinueMillis(long millis) {
        sessionContinueMillis = millis;
    }

    public static void onResume(Context context) {
        resumed = true;
        Log.d("MobclickAgent", "onResume " + context);
    }

    public static void onPause(Context context) {
        resumed = false;
        Log.d("MobclickAgent", "onPause " + context);
    }
}
