// Stand-in for the Reyun tracking SDK (a tracking service): it keeps what it was started with and
// logs.
package com.reyun.tracking.sdk;

import android.app.Application;
import android.util.Log;

public class Tracking {
    public static int initCount;
    public static String appKey;
    public static String channelId;

    public static void initWithKeyAndChannelId(Application application, String key, String channel) {
        initCount++;
        appKey = key;
        channelId = channel;
        Log.d("Tracking", "init " + key + " " + channel);
    }

    public static void setDebugMode(boolean debug) {
        Log.d("Tracking", "debug " + debug);
    }
}
