// Stand-in for the CSJ (Pangle) ad SDK's entry point: init logs the config, getAdManager hands out
// the stand-in loader. Ads are not fetched from any network (see StandInAdNative).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        Log.d("TTAdSdk", "stand-in init appId:" + config.appId + " name:" + config.appName);
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
