package com.sf.flat.da;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.sf.flat.JavaScriptSupport;
import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds one delegate per ad network (by DAConfig SDK id) and routes the page's ad calls to it on
 * the main looper, since the bridge calls in on its own thread.
 */
public class DAManager {
    private static final String TAG = "DAManager";
    /** The page's function that hears ad events: onDAEvent('{"pid":..,"type":..,"info":..}'). */
    private static final String JSEventFn = "onDAEvent";
    private static DAManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, IDADelegate> mDelegates = new HashMap<>();
    private MainActivity mActivity;
    private FrameLayout mBannerContainer;

    public static synchronized DAManager getInstance() {
        if (sInstance == null) {
            sInstance = new DAManager();
        }
        return sInstance;
    }

    /**
     * Keeps the activity and a container for banner and express ads; delegates made before are
     * bound to the new activity.
     */
    public void bindActivity(MainActivity activity) {
        mActivity = activity;
        mBannerContainer = new FrameLayout(activity);
        for (IDADelegate delegate : mDelegates.values()) {
            delegate.bindActivity(activity, mBannerContainer);
        }
    }

    /**
     * Makes the delegate of sdkId once, inits it once and binds it to the activity.
     */
    public void doInit(MainActivity activity, int sdkId) {
        mHandler.post(() -> {
            IDADelegate delegate = mDelegates.get(sdkId);
            if (delegate == null) {
                if (sdkId == DAConfig.CSJSDK) {
                    delegate = new DACSJDelegate();
                } else if (sdkId == DAConfig.KuaishouSDK) {
                    delegate = new DAKuaiShouDelegate();
                } else {
                    LogHelper.e(TAG, "unknown sdk " + sdkId);
                    return;
                }
                mDelegates.put(sdkId, delegate);
            }
            if (!delegate.hasInited()) {
                delegate.init(activity);
            }
            if (mActivity != activity) {
                bindActivity(activity);
            } else {
                delegate.bindActivity(activity, mBannerContainer);
            }
        });
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Runs call on the delegate of sdkId on the main looper; without one, cb (if any) hears the
     * load fail.
     */
    private void route(int sdkId, IDaCallback cb, Consumer<IDADelegate> call) {
        mHandler.post(() -> {
            IDADelegate delegate = mDelegates.get(sdkId);
            if (delegate != null) {
                call.accept(delegate);
            } else if (cb != null) {
                cb.onLoadFail("sdk not init");
            }
        });
    }

    public void preload(int sdkId, int type, String codeId, IDaCallback cb, String params) {
        route(sdkId, cb, delegate -> delegate.preload(type, codeId, cb, params));
    }

    public void play(int sdkId, int type, String codeId, IDaCallback cb, String params, int pid) {
        route(sdkId, cb, delegate -> delegate.play(type, codeId, cb, params, pid));
    }

    public void closePlay(int sdkId) {
        route(sdkId, null, IDADelegate::closePlay);
    }

    public void closeDraw(int sdkId) {
        route(sdkId, null, IDADelegate::closeDraw);
    }

    public void showBanner(int sdkId, String rect) {
        route(sdkId, null, delegate -> delegate.daShowBannerView(rect));
    }

    /**
     * An ad event (DAConfig.EVT_TYPE_*) of the play pid, sent to the page.
     */
    public void onEvent(int pid, int type, String info) {
        try {
            JSONObject evt = new JSONObject().put("pid", pid).put("type", type).put("info", info);
            JavaScriptSupport.get().doJavaScript(JSEventFn, evt.toString());
        } catch (JSONException e) {
            LogHelper.e(TAG, e.toString());
        }
    }

    public static void onLoadEvent(String name, long loadTs) {
        LogHelper.log("[da] " + name + " took " + (System.currentTimeMillis() - loadTs) + "ms");
    }
}
