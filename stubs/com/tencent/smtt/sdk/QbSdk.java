// Stand-in for the X5 browser core's QbSdk (a renderer, not rebuilt here). It reports the core
// ready on the main looper; the web view behind it is the system one (see WebView here).
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5Ready);
    }

    private static boolean coreInited = false;

    public static boolean isTbsCoreInited() {
        return coreInited;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            coreInited = true;
            callback.onCoreInitFinished();
            callback.onViewInitFinished(true);
        });
    }
}
