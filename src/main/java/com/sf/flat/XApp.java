/*
 * Application that hands its context to XFramework at start and lazily creates one
 * HttpProxyCacheServer per process on first request.
 */
package com.sf.flat;

import android.app.Application;
import android.content.Context;

import com.sf.flat.support.utils.XFramework;
import com.sf.flat.video.videocache.HttpProxyCacheServer;

public class XApp extends Application {
    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        XFramework.setApplicationContext(this);
    }

    /**
     * One caching proxy per process, limited to Builder.DEFAULT_MAX_SIZE when it is first made.
     */
    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        // The cast holds only when the manifest names XApp as the application; synchronized keeps
        // two callers from building two proxies.
        XApp app = (XApp) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(app, HttpProxyCacheServer.Builder.DEFAULT_MAX_SIZE);
        }
        return app.proxy;
    }
}
