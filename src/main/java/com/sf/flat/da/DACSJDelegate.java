/*
 * Connects the app's IDADelegate interface to the ad SDK. preload and play take an ad type, a code
 * id and a JSON params string, and each routes to one handler per ad kind. Each kind keeps an
 * entry object derived from CSJBaseADData, holding load flags and two callbacks. preload caches
 * entries by code id in mMapLoadedCommon, mMapLoadedBanner or mMapLoadedDraw; play takes the entry
 * out and either shows its loaded ad or starts a load that shows the ad when it arrives.
 * bindActivity must run before preload or play, because it creates mTTAdNative and reads the
 * screen density; a deprecated native banner path keeps its own lists.
 */
package com.sf.flat.da;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.sf.flat.MainActivity;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtAdExpressAdInteractionListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtAdExpressVideoAdListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtAdInteractionListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtExpressAD;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtExpressAdInteractionListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtFullScreenVideoAdListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtFullVideoAD;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtNativeAdListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtRewardAD;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtRewardVideoAdListener;
import com.sf.flat.da.DACSJEvtJHelper.CSJEvtTTAppDownloadListener;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.Base64Util;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DACSJDelegate implements IDADelegate {
    /**
     * Set by bindActivity. Used to attach views, to own dislike dialogs, and as the host that the
     * SDK shows full-screen and interaction ads over.
     */
    private MainActivity mActivity;
    /**
     * Screen density read in bindActivity and used by dpToPx. It stays 0 until bindActivity runs,
     * so any offset converted before then comes out as 0.
     */
    private float mDensity;
    /**
     * Shared host for banner and express views. It may be null; initExpressAdContainer,
     * showExpressAd and hideExpressAd all check for that and then attach nothing.
     */
    private ViewGroup mBannerContainer;

    /**
     * Created in bindActivity from the SDK manager. Every load below goes through it, so nothing
     * can load before bindActivity.
     */
    private TTAdNative mTTAdNative;
    /**
     * Cache of video, express and interaction entries, keyed only by codeId. These kinds therefore
     * share one slot per code id. The play handlers remove the entry they use.
     */
    private Map<String, CSJBaseADData> mMapLoadedCommon = new HashMap<>();
    /**
     * Banner entries have their own map, so a banner can use the same codeId as an entry in
     * mMapLoadedCommon without clashing.
     */
    private Map<String, CSJBannerAD> mMapLoadedBanner = new HashMap<>();
    /**
     * Draw feed entries waiting for a play. _playFeedVideo removes an entry and puts it back only
     * while that entry has not rendered yet.
     */
    private Map<String, CSJDrawAD> mMapLoadedDraw = new HashMap<>();
    /**
     * The draw, express and banner entries that a play is showing or still loading. hideDrawAd and
     * hideExpressAd close their callbacks and clear these fields.
     */
    private CSJDrawAD mShowingDraw;
    private CSJExrpessAD mShowingExpress;
    private CSJBannerAD mShowingBanner;

    private static void log(String msg) {
        LogHelper.log("[da] csj " + msg);
    }

    /**
     * Truncates rather than rounds. For example, density 2.75 and 33 dp give 90.75, which becomes
     * 90 px.
     */
    private int dpToPx(int dp) {
        return (int) (mDensity * dp);
    }

    /**
     * Becomes true only through init and is never reset.
     */
    private boolean inited = false;

    /**
     * Reads the app id and name with Utils.getString and builds the SDK config with asyncInit
     * enabled. inited is set as soon as TTAdSdk.init returns.
     */
    @Override
    public void init(Context context) {
        log("CSJ init id:" + Utils.getString(context, "csjAppId") + " name:" + Utils.getString(context, "csjAppName"));
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(Utils.getString(context, "csjAppId"))
                .useTextureView(false)
                .appName(Utils.getString(context, "csjAppName"))
                .titleBarTheme(1)
                .allowShowNotify(false)
                .allowShowPageWhenScreenLock(false)
                .debug(false)
                .directDownloadNetworkType(4, 1)
                .supportMultiProcess(false)
                .asyncInit(true)
                .build());
        inited = true;
    }

    @Override
    public boolean hasInited() {
        return inited;
    }

    /**
     * Must run before any preload or play. It stores the activity and the banner container, reads
     * the density used by dpToPx, creates mTTAdNative, and then asks the SDK manager to request
     * whatever permissions it needs for this activity.
     */
    @Override
    public void bindActivity(MainActivity activity, ViewGroup bannerContainer) {
        mActivity = activity;
        mDensity = mActivity.getResources().getDisplayMetrics().density;
        mBannerContainer = bannerContainer;
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        TTAdSdk.getAdManager().requestPermissionIfNecessary(activity);
    }

    /**
     * Preloaded native ads whose image is already encoded wait here in arrival order.
     * loadNativeBanner always takes the oldest one.
     */
    @Deprecated
    private ArrayList<SuccessBannerData> preloadNativeDataArray = new ArrayList<>();
    /**
     * One record for each native banner play. daShowBannerView and hideNativeBanner both work on
     * the last record, so the list acts as a stack.
     */
    @Deprecated
    private ArrayList<NativeBannerData> nativeDataArray = new ArrayList<>();
    /**
     * Record for one native banner play. nativeAd is filled once an ad is available, and
     * bannerView once daShowBannerView attaches a view for it.
     */
    @Deprecated
    private static class NativeBannerData {
        TTNativeAd nativeAd;
        ViewGroup bannerView;
        IDaCallback cb;
        int pid;
    }
    /**
     * A loaded native ad paired with its first image as a base64 data URI, ready to be turned into
     * play JSON.
     */
    @Deprecated
    private static class SuccessBannerData{
        TTNativeAd succnativeAd;
        String base64ImgStr;
    }

    /**
     * A cached entry for codeId is reused while it is ready or loading. Otherwise, when there is
     * no entry or its last load failed or timed out, a new reward or full-screen entry is built,
     * started and stored under codeId, replacing the old one.
     */
    private void _preloadVideo(int type, String codeId, IDaCallback preloadCB) {
        // 检查是否已经被预加载
        CSJBaseADData it = mMapLoadedCommon.get(codeId);
        if (it != null) {
            // A ready entry answers at once and stays cached, so the next play finds it loaded.
            if (it.bReady) {
                preloadCB.onLoadSuccess();
                return;
            }
            if (it.bLoading) {
                // 不再原请求回调，简化处理
                it.preloadCB = preloadCB;
                log("hit reload, skip");
                return;
            }
        }

        // Reward types build a CSJRewardAD and full-screen types build a CSJFullVideoAD.
        // bLandscape is true only for the landscape variant of each.
        switch (type) {
            case DAConfig.DaTypeRewardVideo:
            case DAConfig.DaTypeRewardVideoLandscape: {
                it = new CSJRewardAD();
                it.bLandscape = (type == DAConfig.DaTypeRewardVideoLandscape);
                break;
            }
            case DAConfig.DaTypeFullVideoLandscape:
            case DAConfig.DaTypeFullVideo: {
                it = new CSJFullVideoAD();
                it.bLandscape = (type == DAConfig.DaTypeFullVideoLandscape);
                break;
            }
        }
        // The callback is set before preload() so that the SDK answer and the 10-second timeout
        // both report to this caller.
        it.codeId = codeId;
        it.preloadCB = preloadCB;
        it.preload();
        // The entry is stored whether or not its load later succeeds. A failed entry ends with
        // both flags false, so the next preload replaces it.
        mMapLoadedCommon.put(codeId, it);
    }

    /**
     * params must hold keys iw and ih, the accepted view size in dp. Unparsable params or a
     * missing key is reported through onClose(8, ...) rather than onLoadFail, and nothing is
     * loaded.
     */
    private void _preloadBanner(String codeId, IDaCallback preloadCB, String params) {
        int imgWidth, imgHeight;
        try {
            JSONObject object = new JSONObject(params);
            imgWidth = object.getInt("iw");
            imgHeight = object.getInt("ih");
        } catch (JSONException e) {
            preloadCB.onClose(8, "参数异常");
            return;
        }
        CSJBannerAD it = mMapLoadedBanner.get(codeId);
        if (it != null) {
            if (it.bReady) {
                preloadCB.onLoadSuccess();
                return;
            }
            if (it.bLoading) {
                // 不再原请求回调，简化处理
                it.preloadCB = preloadCB;
                log("hit reload, skip");
                return;
            }
        }

        // Reached when there is no entry or its last load failed; the new entry replaces it in
        // mMapLoadedBanner.
        it = new CSJBannerAD();
        it.codeId = codeId;
        it.preloadCB = preloadCB;
        it.preload(imgWidth, imgHeight);
        mMapLoadedBanner.put(codeId, it);
    }

    /**
     * Needs keys w and h, the expected express view size in dp. The entry is cached in
     * mMapLoadedCommon next to video and interaction entries that use the same codeId.
     */
    private void _preloadNativeExpress(String codeId, IDaCallback preloadCB, String params) {
        int width, height;
        try {
            JSONObject object = new JSONObject(params);
            width = object.getInt("w");
            height = object.getInt("h");
        } catch (JSONException e) {
            preloadCB.onClose(8, "参数异常");
            return;
        }
        CSJBaseADData it = mMapLoadedCommon.get(codeId);
        if (it != null) {
            if (it.bReady) {
                preloadCB.onLoadSuccess();
                return;
            }
            if (it.bLoading) {
                // 不再原请求回调，简化处理
                it.preloadCB = preloadCB;
                log("hit reload, skip");
                return;
            }
        }

        it = new CSJExrpessAD();
        it.codeId = codeId;
        it.preloadCB = preloadCB;
        it.preload(width, height);
        mMapLoadedCommon.put(codeId, it);
    }

    /**
     * Draw ads are loaded only here. _playFeedVideo never starts a draw load, so a draw play
     * answers "not load" unless a preload ran first.
     */
    private void _preloadDrawFeed(int type, String codeId, IDaCallback preloadCB) {
        CSJDrawAD it = mMapLoadedDraw.get(codeId);
        if (it != null) {
            // bReady turns true when the ad loads, before it renders. A repeat preload in that
            // window is therefore told success, while a play at the same moment would still answer
            // "loading".
            if (it.bReady) {
                preloadCB.onLoadSuccess();
                return;
            }
            if (it.bLoading) {
                // 不再原请求回调，简化处理
                it.preloadCB = preloadCB;
                log("hit reload, skip");
                return;
            }
        }

        it = new CSJDrawAD();
        it.codeId = codeId;
        it.preloadCB = preloadCB;
        it.preload();
        mMapLoadedDraw.put(codeId, it);
    }

    /**
     * Only key w is read. The height handed to the load is always 0.
     */
    private void _preloadInteraction(String codeId, IDaCallback preloadCB, String params) {
        int width;
        try {
            JSONObject object = new JSONObject(params);
            width = object.getInt("w");
        } catch (JSONException e) {
            preloadCB.onClose(8, "参数异常");
            return;
        }
        CSJBaseADData it = mMapLoadedCommon.get(codeId);
        if (it != null) {
            if (it.bReady) {
                preloadCB.onLoadSuccess();
                return;
            }
            if (it.bLoading) {
                // 不再原请求回调，简化处理
                it.preloadCB = preloadCB;
                log("hit reload, skip");
                return;
            }
        }

        it = new CSJInteractionExrpessAD();
        it.codeId = codeId;
        it.preloadCB = preloadCB;
        it.preload(width, 0);
        mMapLoadedCommon.put(codeId, it);
    }

    /**
     * Dispatches on type, and each handler parses its own params. DaNativeBanner goes to the
     * deprecated native loader with no play record, so its ad is queued in preloadNativeDataArray.
     * Any other type gets onLoadFail("not support").
     */
    @Override
    public void preload(int type, String codeId, IDaCallback preloadCB, String params) {
        log("preload:" + codeId + " type:" + type);
        switch (type) {
            case DAConfig.DaTypeBanner:
                _preloadBanner(codeId, preloadCB, params);
                break;
            case DAConfig.DaTypeRewardVideo:
            case DAConfig.DaTypeRewardVideoLandscape:
            case DAConfig.DaTypeFullVideo:
            case DAConfig.DaTypeFullVideoLandscape:
                _preloadVideo(type, codeId, preloadCB);
                break;
            case DAConfig.DaTypeDrawFeedVideo:
                _preloadDrawFeed(type, codeId, preloadCB);
                break;
            case DAConfig.DaTypeNativeExpress:
                _preloadNativeExpress(codeId, preloadCB, params);
                break;
            case DAConfig.DaTypeInteraction:
                _preloadInteraction(codeId, preloadCB, params);
                break;
            case DAConfig.DaNativeBanner:
                loadPreloadNativeBannerAd(codeId, preloadCB, null);
                break;
            default:
                preloadCB.onLoadFail("not support");
                break;
        }
    }

    /**
     * Takes the cached entry out of mMapLoadedCommon, or makes a fresh one when there is none.
     * Because the entry is removed, a later play of the same codeId does not find this ad again.
     */
    private void _playVideo(int type, String codeId, IDaCallback playCB, int pid) {
        CSJBaseADData it = mMapLoadedCommon.remove(codeId);

        if (it == null) {
            switch (type) {
                case DAConfig.DaTypeRewardVideo:
                case DAConfig.DaTypeRewardVideoLandscape: {
                    it = new CSJRewardAD();
                    break;
                }
                case DAConfig.DaTypeFullVideoLandscape:
                case DAConfig.DaTypeFullVideo: {
                    it = new CSJFullVideoAD();
                    break;
                }
            }
        }
        // preloadCB is dropped so the load result goes only to playCB. bLandscape follows the play
        // type, while a cached ad keeps the slot orientation it was loaded with.
        it.codeId = codeId;
        it.playCB = playCB;
        it.preloadCB = null;
        it.pid = pid;
        it.bLandscape = (type == DAConfig.DaTypeFullVideoLandscape
                || type == DAConfig.DaTypeRewardVideoLandscape);

        // When ready, the ad shows now. While loading, the pending SDK answer sees playCB and
        // calls play(), or the timeout closes with code 5. Otherwise a new load starts and plays
        // when it arrives.
        if (it.bReady) it.play();
        else if (it.bLoading) {
            log("hit reload, do nothing");
            // 不再原请求回调，简化处理
        }
        else it.preload();
    }

    /**
     * Closes any banner or express ad already shown, even when params then fail to parse. Reads iw
     * and ih as the view size in dp, it as the slide interval in seconds, pos and ce.
     */
    private void _playBanner(int type, String codeId, IDaCallback playCB, String params, int pid) {
        hideExpressAd();
        int imgWidth, imgHeight;
        int intervalTime, pos;
        boolean closeEnable;
        try {
            JSONObject object = new JSONObject(params);
            imgWidth = object.getInt("iw");
            imgHeight = object.getInt("ih");
            intervalTime = object.getInt("it");
            pos = object.getInt("pos");
            closeEnable = object.getBoolean("ce");
        } catch (JSONException e) {
            playCB.onClose(8, "参数异常");
            return;
        }
        CSJBannerAD it = mMapLoadedBanner.remove(codeId);
        if (it == null) {
            it = new CSJBannerAD();
        }
        // Recorded before the ad loads, so a hideExpressAd during the load still closes this
        // play's callback.
        mShowingBanner = it;
        it.codeId = codeId;
        it.playCB = playCB;
        it.preloadCB = null;
        it.pid = pid;
        it.intervalTime = intervalTime;
        it.closeEnable = closeEnable;
        it.pos = pos;

        if (it.bReady) it.play();
        else if (it.bLoading) {
            log("hit reload, do nothing");
            // 不再原请求回调，简化处理
        }
        else it.preload(imgWidth, imgHeight);
    }

    /**
     * x and y are dp offsets turned into pixel margins. For example, x 20 at density 3 gives a
     * left margin of 60. w and h stay in dp and only size a new load; a cached ad keeps the size
     * of its preload.
     */
    private void _playNativeExpress(int type, String codeId, IDaCallback playCB, String params, int pid) {
        hideExpressAd();
        int posX, posY;
        int width, height;
        try {
            JSONObject object = new JSONObject(params);
            posX = object.getInt("x");
            posY = object.getInt("y");
            width = object.getInt("w");
            height = object.getInt("h");
        } catch (JSONException e) {
            playCB.onClose(8, "参数异常");
            return;
        }
        CSJExrpessAD it = (CSJExrpessAD) mMapLoadedCommon.remove(codeId);
        if (it == null) {
            it = new CSJExrpessAD();
        }
        // Recorded before loading for the same reason as mShowingBanner: a hide during the load
        // still closes this play.
        mShowingExpress = it;
        it.codeId = codeId;
        it.playCB = playCB;
        it.preloadCB = null;
        it.pid = pid;
        it.posX = dpToPx(posX);
        it.posY = dpToPx(posY);

        if (it.bReady) it.play();
        else if (it.bLoading) {
            log("hit reload, do nothing");
            // 不再原请求回调，简化处理
        }
        else it.preload(width, height);
    }

    /**
     * params needs an id key naming the video layer slot that the ad is bound to. On a parse
     * failure the JSON exception text itself is sent with onClose(8).
     */
    private void _playFeedVideo(String codeId, IDaCallback playCB, String params, int pid) {
        String viewId;
        try {
            viewId = new JSONObject(params).getString("id");
        } catch (JSONException e) {
            playCB.onClose(8, e.toString());
            return;
        }
        // A cached entry is removed here before the render check; one rejected below with
        // "loading" goes back into the map, so its render still serves a later play.
        CSJDrawAD it = mShowingDraw != null ? mShowingDraw : mMapLoadedDraw.remove(codeId);
        // There is neither a shown ad nor a cached draw ad, and this method never loads one
        // itself.
        if (it == null) {
            playCB.onClose(8, "not load");
            return;
        }
        if (!it.bRender) {
            playCB.onClose(8, "loading");
            mMapLoadedDraw.put(codeId, it);
            return;
        }

        // The play that showed this ad until now is closed before this one takes it over.
        if (it.playCB != null) it.playCB.onClose(2, "");
        // A shown draw ad is reused whatever codeId it was loaded for. Its codeId, callback and
        // pid are replaced by this play's values.
        it.codeId = codeId;
        it.playCB = playCB;
        it.preloadCB = null;
        it.pid = pid;
        it.play(viewId);
    }

    /**
     * Unlike banner and express plays, it neither calls hideExpressAd nor uses mBannerContainer,
     * because the SDK shows this ad itself once rendering succeeds.
     */
    private void _playInteraction(String codeId, IDaCallback playCB, String params, int pid) {
        int width;
        try {
            JSONObject object = new JSONObject(params);
            width = object.getInt("w");
        } catch (JSONException e) {
            playCB.onClose(8, "参数异常");
            return;
        }
        // Takes any cached entry out of the map; a new entry loads with width w and height 0 if
        // none was preloaded.
        CSJInteractionExrpessAD it = (CSJInteractionExrpessAD) mMapLoadedCommon.remove(codeId);
        if (it == null) {
            it = new CSJInteractionExrpessAD();
        }
        it.codeId = codeId;
        it.playCB = playCB;
        it.preloadCB = null;
        it.pid = pid;

        if (it.bReady) it.play();
        else if (it.bLoading) {
            log("hit reload, do nothing");
            // 不再原请求回调，简化处理
        }
        else it.preload(width, 0);
    }

    /**
     * The dispatch mirrors preload. DaNativeBanner starts the deprecated flow, which answers
     * through onLoadNativeBaDataSuccess with ad JSON instead of showing anything itself.
     */
    @Override
    public void play(int type, String codeId, IDaCallback playCB, String params, int pid) {
        log("play:" + codeId);

        switch (type) {
            case DAConfig.DaTypeBanner:
                _playBanner(type, codeId, playCB, params, pid);
                break;
            case DAConfig.DaTypeRewardVideo:
            case DAConfig.DaTypeRewardVideoLandscape:
            case DAConfig.DaTypeFullVideo:
            case DAConfig.DaTypeFullVideoLandscape:
                _playVideo(type, codeId, playCB, pid);
                break;
            case DAConfig.DaTypeDrawFeedVideo:
                _playFeedVideo(codeId, playCB, params, pid);
                break;
            case DAConfig.DaTypeNativeExpress:
                _playNativeExpress(type, codeId, playCB, params, pid);
                break;
            case DAConfig.DaTypeInteraction:
                _playInteraction(codeId, playCB, params, pid);
                break;
            case DAConfig.DaNativeBanner: {
                loadNativeBanner(codeId, playCB, pid);
                break;
            }
            default:
                playCB.onLoadFail("not support");
                break;
        }
    }

    /**
     * Closes the banner or express ad being shown and the most recent native banner record. Video,
     * interaction and draw ads are not touched here.
     */
    @Override
    public void closePlay() {
        hideExpressAd();
        hideNativeBanner();
    }

    @Override
    public void closeDraw() {
        hideDrawAd();
    }

    // ------------------------ express ad ---------------------------

    /**
     * 本功能依赖bannerContainer
     */
    private void initExpressAdContainer(ViewGroup.LayoutParams params) {
        // Clearing old views and adding the container again with fresh params positions it anew
        // for each play. It is detached first because Android does not let a view that already has
        // a parent be added again.
        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
            if (mBannerContainer.getParent() != null) {
                ((ViewGroup) mBannerContainer.getParent()).removeView(mBannerContainer);
            }
            mActivity.addContentView(mBannerContainer, params);
        }
    }

    /**
     * Adds the rendered view only while the container is attached. A render that finishes after
     * hideExpressAd has detached the container therefore shows nothing.
     */
    private void showExpressAd(View view) {
        if (mBannerContainer != null && mBannerContainer.getParent() != null) {
            mBannerContainer.addView(view);
        }
    }

    /**
     * Detaches the container, destroys the ad objects of the shown express and banner entries, and
     * closes their plays with onClose(2, "close"). A caller that has already closed a play nulls
     * its playCB first, which keeps this method from sending a second close.
     */
    private void hideExpressAd() {
        if (mBannerContainer != null) {
            mBannerContainer.removeAllViews();
            if (mBannerContainer.getParent() != null) {
                ((ViewGroup) mBannerContainer.getParent()).removeView(mBannerContainer);
            }
        }
        if (mShowingExpress != null) {
            // 广告可能还在加载中，尚无广告对象
            if (mShowingExpress.csjAdObj != null) mShowingExpress.csjAdObj.destroy();
            if (mShowingExpress.playCB != null) {
                mShowingExpress.playCB.onClose(2, "close");
                mShowingExpress.playCB = null;
            }
            mShowingExpress = null;
        }
        if (mShowingBanner != null) {
            if (mShowingBanner.csjAdObj != null) mShowingBanner.csjAdObj.destroy();
            if (mShowingBanner.playCB != null) {
                mShowingBanner.playCB.onClose(2, "close");
                mShowingBanner.playCB = null;
            }
            mShowingBanner = null;
        }
    }

    /**
     * mShowingDraw is set even when there is no video layer, so the next draw play of any codeId
     * takes this ad over.
     */
    private void showDrawAd(CSJDrawAD it, String viewId) {
        mShowingDraw = it;
        // 绑定到videoLayer的回调底下
        if (mActivity.videoLayer != null) {
            mActivity.videoLayer.bindDrawAd(it.csjAdObj.getExpressAdView(), viewId);
        }
    }

    /**
     * The hidden entry is not returned to mMapLoadedDraw, so another play of that codeId needs a
     * new preload first.
     */
    private void hideDrawAd() {
        if (mShowingDraw != null) {
            if (mActivity.videoLayer != null) {
                mActivity.videoLayer.releaseDrawAd(mShowingDraw.viewId);
            }
            if (mShowingDraw.playCB != null) {
                mShowingDraw.playCB.onClose(2, "");
                mShowingDraw.playCB = null;
            }
            mShowingDraw = null;
        }
    }

    /**
     * Reports download events for one play id to DAManager: active, failed, finished and
     * installed. Pauses are passed only to the parent class, and onIdle does nothing at all, not
     * even the super call.
     */
    private static class MyDownloadListener extends CSJEvtTTAppDownloadListener {
        private int mPid;
        MyDownloadListener(int pid) {
            mPid = pid;
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // The app name from the SDK is the event detail, and the event is sent before the
            // parent class handles the callback.
            DAManager.getInstance().onEvent(mPid, DAConfig.EVT_TYPE_DOWNLOAD, appName);
            super.onDownloadActive(totalBytes, currBytes, fileName, appName);
        }
        @Override
        public void onIdle() {
        }
        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            super.onDownloadPaused(totalBytes, currBytes, fileName, appName);
        }
        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            DAManager.getInstance().onEvent(mPid, DAConfig.EVT_TYPE_DOWNLOAD_FAILED, appName);
            super.onDownloadFailed(totalBytes, currBytes, fileName, appName);
        }
        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            DAManager.getInstance().onEvent(mPid, DAConfig.EVT_TYPE_DOWNLOADED, appName);
            super.onDownloadFinished(totalBytes, fileName, appName);
        }
        @Override
        public void onInstalled(String fileName, String appName) {
            DAManager.getInstance().onEvent(mPid, DAConfig.EVT_TYPE_INSTALLED, appName);
            super.onInstalled(fileName, appName);
        }
    }

    /**
     * Load state shared by all ad kinds. bLoading is true from the start of a load until the SDK
     * answers or, for video, the timeout fires; bReady is true once the SDK has delivered an ad.
     * preloadCB receives only the load result, playCB everything from play on; when both are set,
     * playCB takes the load result.
     */
    static class CSJBaseADData {
        boolean bReady = false;
        boolean bLoading = false;
        /**
         * bShow, bComplete and bCancel are set by the video callbacks of one showing, and together
         * they choose the closeType that onAdClose sends.
         */
        boolean bShow = false;
        boolean bComplete = false;
        boolean bCancel = false;
        /**
         * Set for the landscape video types. It selects the orientation value that the video
         * AdSlot receives: 1 for landscape and 2 otherwise.
         */
        boolean bLandscape = false;
        IDaCallback preloadCB;
        IDaCallback playCB;
        /**
         * codeId and pid are overwritten by each preload or play that uses this entry; pid tags
         * every DAManager event.
         */
        String codeId;
        int pid;
        /**
         * Start time of the latest load. Video callbacks pass it to DAManager.onLoadEvent.
         */
        long loadTs;
        /**
         * Counts the loads of this entry, so a load's timeout fires only while that load is the
         * latest.
         */
        int loadSeq;

        /**
         * Default no-op load and play. Each ad kind overrides the form it uses: the sized form for
         * banner, express and interaction, and the plain form for video and draw.
         */
        void preload(int w, int h) {
        }

        void preload() {
        }

        void play() {
        }
    }

    // ------------------------------------ banner ------------------------------------
    private class CSJBannerAD extends CSJEvtExpressAD {
        int intervalTime;
        int pos;
        boolean closeEnable;

        TTNativeExpressAd csjAdObj;

        /**
         * Width and height are the accepted template view size in dp. The image size is fixed at
         * 640 by 320.
         */
        void preload(int width, int height) {
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(width, height) //期望模板渲染view的大小,单位dp
                    .setImageAcceptedSize(640, 320)
                    .build();
            mTTAdNative.loadBannerExpressAd(slot, this);
        }

        /**
         * Clearing both flags lets the next preload or play start a fresh load instead of waiting.
         */
        @Override
        public void onError(int code, String msg) {
            super.onError(code, msg);
            log("banner fail:" + msg);
            bReady = false;
            bLoading = false;
            if (playCB != null) {
                playCB.onLoadFail(msg);
                playCB = null;
            }
            else if (preloadCB != null) {
                preloadCB.onLoadFail(msg);
                preloadCB = null;
            }
        }


        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            super.onNativeExpressAdLoad(ads);
            bReady = true;
            bLoading = false;

            log("loadNativeExpressAd succ:" + codeId);
            if (ads == null || ads.size() == 0) {
                // No ad: the entry is not ready, so the next preload or play loads again.
                bReady = false;
                if (playCB != null) {
                    playCB.onLoadFail("null");
                    playCB = null;
                }
                else if (preloadCB != null) {
                    preloadCB.onLoadFail("null");
                    preloadCB = null;
                }
                return;
            }

            // Only the first ad is kept, since the slot asks for one. A waiting play shows it at
            // once; otherwise it stays cached until a play takes it.
            csjAdObj = ads.get(0);
            if (playCB != null) {
                play();
            }
            else if (preloadCB != null) {
                preloadCB.onLoadSuccess();
                preloadCB = null;
            }
        }

        /**
         * Adds the container again at the bottom when pos is 0 and at the top for any other value.
         * It then hooks the SDK callbacks and starts rendering; the view joins the container only
         * on render success.
         */
        void play() {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = pos == 0 ? Gravity.BOTTOM : Gravity.TOP;
            initExpressAdContainer(layoutParams);

            // 轮播间隔 30s到120s
            if (intervalTime >= 30 && intervalTime <= 120) {
                // The value is seconds scaled to milliseconds, so 45 gives 45000. A value such as
                // 20 or 150 skips this call.
                csjAdObj.setSlideIntervalTime(intervalTime * 1000);
            }

            // Every listener checks playCB, so events that arrive after the play was closed do not
            // reach the caller.
            csjAdObj.setExpressInteractionListener(new CSJEvtExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    super.onAdClicked(view, type);
                    log("banner onAdClicked:");
                    if (playCB != null) {
                        playCB.onClick();
                        DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    super.onAdShow(view, type);
                    log("banner onAdShow:");
                    if (playCB != null) playCB.onStartPlay();
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    super.onRenderFail(view, msg, code);
                    log("banner onRenderFail:" + msg);
                    // playCB is cleared before hideExpressAd runs, so that method does not close
                    // this play a second time.
                    if (playCB != null) {
                        playCB.onClose(7, msg);
                        playCB = null;
                        hideExpressAd();
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    super.onRenderSuccess(view, width, height);
                    log("banner onRenderSuccess");
                    if(playCB != null)showExpressAd(view);
                }
            });
            // 设置dislick回调
            csjAdObj.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value) {
                    log("dislike pos:" + position + " value:" + value);
                    // The dislike event goes to DAManager even when the play was already closed;
                    // only the callback close depends on playCB.
                    DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK_DISLIKE, value);
                    if (playCB != null) {
                        playCB.onClose(2, "dislike:" + value);
                        playCB = null;
                    }
                    hideExpressAd();
                }

                @Override
                public void onCancel() {
                    log("dislike TTNativeExpressAd onCancel");
                }
            });

            // A fresh download listener carries this play's pid.
            csjAdObj.setDownloadListener(new MyDownloadListener(pid));
            csjAdObj.render();
        }
    }

    // ------------------------------------ express ad ------------------------------------
    private class CSJExrpessAD extends CSJEvtExpressAD {
        int posX, posY;
        TTNativeExpressAd csjAdObj;

        void preload(int width, int height) {
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(width, height) //期望模板渲染view的大小,单位dp
                    .build();
            mTTAdNative.loadNativeExpressAd(slot, this);
        }

        @Override
        public void onError(int code, String msg) {
            super.onError(code, msg);
            log("expressAd fail:" + msg);
            bReady = false;
            bLoading = false;
            if (playCB != null) {
                playCB.onLoadFail(msg);
                playCB = null;
            }
            else if (preloadCB != null) {
                preloadCB.onLoadFail(msg);
                preloadCB = null;
            }
        }


        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            super.onNativeExpressAdLoad(ads);
            bReady = true;
            bLoading = false;

            log("loadNativeExpressAd succ:" + codeId);
            if (ads == null || ads.size() == 0) {
                // No ad: the entry is not ready, so the next preload or play loads again.
                bReady = false;
                if (playCB != null) {
                    playCB.onLoadFail("null");
                    playCB = null;
                }
                else if (preloadCB != null) {
                    preloadCB.onLoadFail("null");
                    preloadCB = null;
                }
                return;
            }

            csjAdObj = ads.get(0);
            if (playCB != null) {
                play();
            }
            else if (preloadCB != null) {
                preloadCB.onLoadSuccess();
                preloadCB = null;
            }
        }

        /**
         * The container wraps its content and is offset by the stored margins, so the ad keeps its
         * rendered size at the requested spot.
         */
        void play() {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = posX;
            layoutParams.topMargin = posY;
            initExpressAdContainer(layoutParams);

            csjAdObj.setExpressInteractionListener(new CSJEvtExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    super.onAdClicked(view, type);
                    log("express onAdClicked:");
                    if (playCB != null) {
                        playCB.onClick();
                        DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    super.onAdShow(view, type);
                    log("express onAdShow:");
                    if (playCB != null) playCB.onStartPlay();
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    super.onRenderFail(view, msg, code);
                    log("express onRenderFail:" + msg);
                    // Same order as the banner: playCB is cleared before hideExpressAd so only one
                    // close is sent.
                    if (playCB != null) {
                        playCB.onClose(7, msg);
                        playCB = null;
                        hideExpressAd();
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    super.onRenderSuccess(view, width, height);
                    log("express onRenderSuccess");
                    if(playCB != null) showExpressAd(view);
                }
            });
            // 设置dislick回调
            csjAdObj.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value) {
                    log("dislike pos:" + position + " value:" + value);
                    DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK_DISLIKE, value);
                    if (playCB != null) {
                        playCB.onClose(2, "dislike:" + value);
                        playCB = null;
                    }
                    hideExpressAd();
                }

                @Override
                public void onCancel() {
                    log("dislike TTNativeExpressAd onCancel");
                }
            });

            csjAdObj.setDownloadListener(new MyDownloadListener(pid));

            csjAdObj.render();
        }
    }

    // ------------------------------------ draw feed ad ------------------------------------
    private class CSJDrawAD extends CSJEvtExpressAD {
        String viewId;
        boolean bRender = false;
        TTNativeExpressAd csjAdObj;

        /**
         * Sized to the full screen in dp taken from DAConfig. This object receives the SDK result.
         */
        void preload() {
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setExpressViewAcceptedSize(DAConfig.screenWidthDp, DAConfig.screenHighDp) //期望模板渲染view的大小,单位dp
                    .setAdCount(1)
                    .build();
            mTTAdNative.loadExpressDrawFeedAd(slot, this);
        }

        /**
         * Draw loads start only from preload, so only preloadCB can be waiting here. A play
         * without a rendered ad was already answered by _playFeedVideo.
         */
        @Override
        public void onError(int code, String msg) {
            super.onError(code, msg);
            log("drawAD fail:" + msg);
            bReady = false;
            bLoading = false;
            if (preloadCB != null) {
                preloadCB.onLoadFail(msg);
                preloadCB = null;
            }
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            super.onNativeExpressAdLoad(ads);
            bLoading = false;
            bReady = true;
            if (ads == null || ads.isEmpty()) {
                log("drawAD null");
                bReady = false;
                if (preloadCB != null) {
                    preloadCB.onLoadFail("null");
                    preloadCB = null;
                }
                return;
            }
            log("drawAD load sussess");

            csjAdObj = ads.get(0);
            // Every video callback here only logs; none of them reaches preloadCB or playCB.
            csjAdObj.setVideoAdListener(new CSJEvtAdExpressVideoAdListener() {
                @Override
                public void onVideoLoad() {
                    super.onVideoLoad();
                    log("drawAD onVideoLoad");
                }

                @Override
                public void onVideoError(int errorCode, int extraCode) {
                    super.onVideoError(errorCode, extraCode);
                    log("drawAD onVideoError:" + errorCode);
                }

                @Override
                public void onVideoAdStartPlay() {
                    super.onVideoAdStartPlay();
                    log("drawAD onVideoAdStartPlay");
                }

                @Override
                public void onVideoAdPaused() {
                    super.onVideoAdPaused();
                    log("drawAD onVideoAdPaused");
                }

                @Override
                public void onVideoAdContinuePlay() {
                    super.onVideoAdContinuePlay();
                    log("drawAD onVideoAdContinuePlay");
                }

                @Override
                public void onProgressUpdate(long current, long duration) {
                    super.onProgressUpdate(current, duration);
                }

                @Override
                public void onVideoAdComplete() {
                    super.onVideoAdComplete();
                    log("drawAD onVideoAdComplete");
                }

                @Override
                public void onClickRetry() {
                    super.onClickRetry();
                    log("drawAD onClickRetry");
                }
            });
            // 设置后播放中可以中断
            csjAdObj.setCanInterruptVideoPlay(true);
            // Click and show reach the play as onClose with codes 6 and 9 without clearing playCB,
            // so later events of the same play still arrive.
            csjAdObj.setExpressInteractionListener(new CSJEvtAdExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    super.onAdClicked(view, type);
                    log("drawAD onAdClicked");
                    if (playCB != null) {
                        playCB.onClose(6, "");
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    super.onAdShow(view, type);
                    log("drawAD onAdShow");
                    if (playCB != null) playCB.onClose(9, "");
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    super.onRenderFail(view, msg, code);
                    log("drawAD onRenderFail");
                    // Clearing bReady makes the next _preloadDrawFeed start a new load. bRender
                    // stays false, so a play in the meantime answers "loading".
                    bReady = false;
                    if (preloadCB != null) {
                        preloadCB.onLoadFail(msg);
                        preloadCB = null;
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    super.onRenderSuccess(view, width, height);
                    log("drawAD onRenderSuccess");
                    // From here _playFeedVideo accepts this entry, and the preload caller hears
                    // success only now rather than at load time.
                    bRender = true;
                    if (preloadCB != null) {
                        preloadCB.onLoadSuccess();
                        preloadCB = null;
                    }
                }
            });

            csjAdObj.render();
        }

        /**
         * Stores the view slot id so hideDrawAd can release it later. The else branch closes with
         * code 8 and text that says whether any ad object exists.
         */
        void play(String viewId) {
            if (csjAdObj != null && bRender) {
                this.viewId = viewId;
                showDrawAd(this, viewId);
            } else {
                if (playCB != null) {
                    playCB.onClose(8, csjAdObj != null ? "not render" : "not loading");
                    playCB = null;
                }
            }
        }
    }

    // ------------------------------------ Interaction ad ------------------------------------
    private class CSJInteractionExrpessAD extends CSJEvtExpressAD {
        TTNativeExpressAd csjAdObj;

        void preload(int width, int height) {
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(width, height) //期望模板渲染view的大小,单位dp
                    .build();
            mTTAdNative.loadInteractionExpressAd(slot, this);
        }

        @Override
        public void onError(int code, String msg) {
            super.onError(code, msg);
            log("interaction fail:" + msg);
            bReady = false;
            bLoading = false;
            if (playCB != null) {
                playCB.onLoadFail(msg);
                playCB = null;
            }
            else if (preloadCB != null) {
                preloadCB.onLoadFail(msg);
                preloadCB = null;
            }
        }


        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            super.onNativeExpressAdLoad(ads);
            bReady = true;
            bLoading = false;

            log("loadNativeExpressAd succ:" + codeId);
            if (ads == null || ads.size() == 0) {
                // No ad: the entry is not ready, so the next preload or play loads again.
                bReady = false;
                if (playCB != null) {
                    playCB.onLoadFail("null");
                    playCB = null;
                }
                else if (preloadCB != null) {
                    preloadCB.onLoadFail("null");
                    preloadCB = null;
                }
                return;
            }

            csjAdObj = ads.get(0);
            if (playCB != null) {
                play();
            }
            else if (preloadCB != null) {
                preloadCB.onLoadSuccess();
                preloadCB = null;
            }
        }

        /**
         * The ad is shown only after rendering succeeds and only while a play is still waiting.
         * Dismissal closes the play with code 2.
         */
        void play() {
            // 设置素材的交互监听
            csjAdObj.setExpressInteractionListener(new CSJEvtExpressAdInteractionListener() {
                @Override
                public void onAdDismiss() {
                    super.onAdDismiss();
                    log("Interaction onAdDismiss:");
                    if (playCB != null) {
                        playCB.onClose(2, "");
                        playCB = null;
                    }
                }

                @Override
                public void onAdClicked(View view, int type) {
                    super.onAdClicked(view, type);
                    log("Interaction onAdClicked:");
                    if (playCB != null) {
                        playCB.onClick();
                        DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
                    }
                }

                @Override
                public void onAdShow(View view, int type) {
                    super.onAdShow(view, type);
                    log("Interaction onAdShow:");
                    if (playCB != null) playCB.onStartPlay();
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    super.onRenderFail(view, msg, code);
                    log("Interaction onRenderFail:" + msg);
                    if (playCB != null) {
                        // A render failure closes the play with code 7. Nothing was attached to
                        // mBannerContainer, so there is nothing to hide.
                        playCB.onClose(7, msg);
                        playCB = null;
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    super.onRenderSuccess(view, width, height);
                    log("Interaction onRenderSuccess");
                    if (playCB != null) csjAdObj.showInteractionExpressAd(mActivity);
                }
            });

            // 下载类广告
            if (csjAdObj.getInteractionType() == 4) {
                csjAdObj.setDownloadListener(new MyDownloadListener(pid)); // 注册下载监听器
            }

            csjAdObj.render();
        }
    }

    // ------------------------------------ video ad ------------------------------------
    private class CSJFullVideoAD extends CSJEvtFullVideoAD {
        TTFullScreenVideoAd csjAdObj;

        void preload() {
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setOrientation(bLandscape ? 1 : 2)//设置下载或者拨打电话框的方向
                    .build();
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            // For example, the first load takes seq 1. If another load of this entry starts within
            // 10 s, loadSeq becomes 2, and the first timeout compares 1 with 2 and does nothing.
            final int seq = ++loadSeq;
            mTTAdNative.loadFullScreenVideoAd(slot, new CSJEvtFullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    log("fullVideoAd load err code:" + code + " msg:" + msg);
                    bReady = false;
                    bLoading = false;
                    if (playCB != null) {
                        playCB.onLoadFail(msg);
                        playCB = null;
                    } else if (preloadCB != null) {
                        preloadCB.onLoadFail(msg);
                        preloadCB = null;
                    }
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    super.onFullScreenVideoAdLoad(ad);
                    log("fullVideoAd loaded");
                    // Passes the start time of this load to DAManager; the cached-video callback
                    // below does the same.
                    DAManager.onLoadEvent("fullLoad", loadTs);
                    bReady = true;
                    bLoading = false;
                    csjAdObj = ad;
                    if (playCB != null) {
                        play();
                    }
                    else if (preloadCB != null) {
                        preloadCB.onLoadSuccess();
                        preloadCB = null;
                    }
                }

                /**
                 * 视频缓存到本地的回调，本地有缓存之后调用
                 */
                @Override
                public void onFullScreenVideoCached() {
                    super.onFullScreenVideoCached();
                    log("fullVideoAd onFullScreenVideoCached");
                    DAManager.onLoadEvent("fullvideoLoad", loadTs);
                }
            });
            // 入口会等待内部加载，故以该定时调用做超时加载的依据
            DAManager.getInstance().getHandler().postDelayed(() -> {
                // The timeout acts only while this load is still the latest and unanswered. A
                // timed-out preload entry stays cached with both flags false; if the SDK answers
                // later, bReady turns true without telling anyone, so the next preload or play
                // finds it ready. A timed-out play entry was already removed from the cache, so a
                // late ad is dropped.
                if (bLoading && seq == loadSeq) {
                    bLoading = false;
                    bReady = false;
                    if (playCB != null) {
                        log("timeout playing:" + codeId);
                        playCB.onClose(5, "");
                        playCB = null;
                        preloadCB = null;
                    }
                    else if (preloadCB != null) {
                        log("timeout preload:" + codeId);
                        preloadCB.onLoadFail("timeout");
                        preloadCB = null;
                    }
                }
            }, 10 * 1000);
        }

        /**
         * With no play waiting this does nothing. Otherwise it installs this object and a fresh
         * download listener for the pid, then has the SDK show the ad over mActivity.
         */
        void play() {
            if (playCB == null) return;
            if (csjAdObj == null) {
                playCB.onClose(8, "err state");
                playCB = null;
                return;
            }

            csjAdObj.setFullScreenVideoAdInteractionListener(this);
            csjAdObj.setDownloadListener(new MyDownloadListener(pid));
            csjAdObj.showFullScreenVideoAd(mActivity);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            log("fullVideoAd onAdShow");
            bShow = true;
            if (playCB != null) playCB.onStartPlay();
        }

        @Override
        public void onAdVideoBarClick() {
            super.onAdVideoBarClick();
            log("fullVideoAd onAdVideoBarClick");
            DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
            if (playCB != null) playCB.onClick();
        }

        @Override
        public void onAdClose() {
            super.onAdClose();
            log("fullVideoAd onAdClose");
            if (playCB != null) {
                // A skip gives 3 even when the video also completed. A finish without a skip gives
                // 2, a show without either gives 7, and a close before onAdShow gives 4.
                int closeType = bCancel ? 3 : (bComplete ? 2 : (bShow ? 7 : 4));
                playCB.onClose(closeType, "");
                playCB = null;
            }
        }

        @Override
        public void onVideoComplete() {
            super.onVideoComplete();
            bComplete = true;
            log("fullVideoAd onVideoComplete");
        }
        @Override
        public void onSkippedVideo() {
            super.onSkippedVideo();
            bCancel = true;
            log("fullVideoAd onSkippedVideo");
        }
    }

    /**
     * Reward video entry with the same load, timeout and close rules as CSJFullVideoAD. It also
     * passes the device id from XFramework as the slot user id, and closes with code 7 on a video
     * error.
     */
    private class CSJRewardAD extends CSJEvtRewardAD {
        TTRewardVideoAd csjAdObj;

        void preload() {
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setSupportDeepLink(true)
                    .setUserID(XFramework.getDeviceUUID())
                    .setOrientation(bLandscape ? 1 : 2)//设置下载或者拨打电话框的方向
                    .build();
            bLoading = true;
            bReady = false;
            loadTs = System.currentTimeMillis();
            // Same sequence guard as the full-screen entry: only the timeout of the newest load
            // may change the flags.
            final int seq = ++loadSeq;
            mTTAdNative.loadRewardVideoAd(slot, new CSJEvtRewardVideoAdListener(){
                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    log("rewardVideoAd load err code:" + code + " msg:" + msg);
                    bReady = false;
                    bLoading = false;
                    if (playCB != null) {
                        playCB.onLoadFail(msg);
                        playCB = null;
                    } else if (preloadCB != null) {
                        preloadCB.onLoadFail(msg);
                        preloadCB = null;
                    }
                }

                @Override
                public void onRewardVideoCached() {
                    super.onRewardVideoCached();
                    log("rewardVideoAd onRewardVideoCached");
                    DAManager.onLoadEvent("rewardvideoLoad", loadTs);
                }

                @Override
                public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                    super.onRewardVideoAdLoad(ad);
                    log("rewardVideoAd load");
                    DAManager.onLoadEvent("rewardLoad", loadTs);
                    bReady = true;
                    bLoading = false;
                    csjAdObj = ad;
                    if (playCB != null) {
                        play();
                    }
                    else if (preloadCB != null) {
                        preloadCB.onLoadSuccess();
                        preloadCB = null;
                        // 预加载成功后，不立即播放，需要缓存
                        mMapLoadedCommon.put(codeId, CSJRewardAD.this);
                    }
                }
            });
            DAManager.getInstance().getHandler().postDelayed(() -> {
                if (bLoading && seq == loadSeq) {
                    bLoading = false;
                    bReady = false;
                    if (playCB != null) {
                        log("timeout playing:" + codeId);
                        playCB.onClose(5, "");
                        playCB = null;
                        preloadCB = null;
                    }
                    else if (preloadCB != null) {
                        log("timeout preload:" + codeId);
                        preloadCB.onLoadFail("timeout");
                        preloadCB = null;
                    }
                }
            }, 10 * 1000);
        }

        /**
         * Same contract as the full-screen play: a missing ad object closes with code 8 and clears
         * playCB.
         */
        void play() {
            if (playCB == null) return;
            if (csjAdObj == null) {
                playCB.onClose(8, "err state");
                playCB = null;
                return;
            }

            csjAdObj.setRewardAdInteractionListener(this);
            csjAdObj.setDownloadListener(new MyDownloadListener(pid));
            csjAdObj.showRewardVideoAd(mActivity);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            bShow = true;
            if (playCB != null) playCB.onStartPlay();
            log("rewardVideoAd show");
        }

        @Override
        public void onAdVideoBarClick() {
            super.onAdVideoBarClick();

            log("rewardVideoAd bar click");
            DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
            if (playCB != null) playCB.onClick();
        }

        @Override
        public void onAdClose() {
            super.onAdClose();
            log("rewardVideoAd close bComplete:" + bComplete + " bCancel:" + bCancel);
            if (playCB != null) {
                // Same close code rule as the full-screen entry: skip, then complete, then shown,
                // then 4.
                int closeType = bCancel ? 3 : (bComplete ? 2 : (bShow ? 7 : 4));
                playCB.onClose(closeType, "");
                playCB = null;
            }
        }

        @Override
        public void onVideoComplete() {
            super.onVideoComplete();
            bComplete = true;
            log("rewardVideoAd complete");
        }

        @Override
        public void onVideoError() {
            super.onVideoError();
            // playCB is cleared, so an onAdClose that follows sends no second close.
            if (playCB != null) {
                playCB.onClose(7, "onVideoError");
                playCB = null;
            }
            log("rewardVideoAd error");
        }

        /**
         * 视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
         */
        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            // The verify result is only logged; it changes neither the flags nor the close code.
            super.onRewardVerify(rewardVerify, rewardAmount, rewardName);
            log("verify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
        }

        @Override
        public void onSkippedVideo() {
            super.onSkippedVideo();
            bCancel = true;
            Log.e("DA","rewardVideoAd onSkippedVideo");
        }
    }


    // ------------------------------------ 原生banner广告 ------------------------------------
    @Deprecated
    private void loadPreloadNativeBannerAd(String codeId, final IDaCallback callback, final NativeBannerData nativeData){
        // With nativeData null, as in a preload, the encoded ad is queued in
        // preloadNativeDataArray. With a play record, the ad goes straight to that play.
        // callback.onLoadSuccess fires before the image is fetched, so success does not mean the
        // JSON is ready yet.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(690, 388)
                .setNativeAdType(1)
                .setAdCount(1)
                .build();
        mTTAdNative.loadNativeAd(adSlot, new CSJEvtNativeAdListener() {
            @Override
            public void onError(int code, String msg) {
                super.onError(code, msg);
                log("loadPreloadNativeBannerAd onError"+msg);
                callback.onLoadFail(msg);
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                super.onNativeAdLoad(ads);
                log("loadPreloadNativeBannerAd ok "+(ads == null ? 0 : ads.size()));

                // Only the first ad is used, and a null first element counts as a failure.
                if(ads != null && !ads.isEmpty() && ads.get(0)!=null){
                    callback.onLoadSuccess();
                    managerNativeData(ads.get(0),nativeData);
                }else{
                    log("onNativeAdLoad ads.get(0) == null");
                    callback.onLoadFail("ads=null");
                }
            }
        });
    }

    /**
     * Takes the first image of the ad, lets Glide fetch it as a Bitmap, and stores it behind a PNG
     * data URI prefix. The queueing or hand-off happens only later, in the Glide callback.
     */
    @Deprecated
    private void managerNativeData(TTNativeAd succnativeAd, NativeBannerData nativeData) {
        SuccessBannerData succData=new SuccessBannerData();
        succData.succnativeAd=succnativeAd;
        TTImage image = succnativeAd.getImageList().get(0);
        Glide.with(mActivity)
                .load(image.getImageUrl())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {

                          @Override
                          public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                              succData.base64ImgStr="data:image/png;base64,"+ Base64Util.bitmapToBase64(resource);
                              if(nativeData!=null){
                                  nativeData.nativeAd=succnativeAd;
                                  nativeData.cb.onLoadNativeBaDataSuccess(getResultJsonStr(succData));
                              }else{
                                  // No play was waiting, so the ad joins the queue that
                                  // loadNativeBanner drains oldest first.
                                  preloadNativeDataArray.add(succData);
                              }
                          }

                      }
                );

    }

    /**
     * Always pushes a new play record, then fills it from the oldest preloaded ad or, when none is
     * queued, from a fresh load. Either way cb receives the ad JSON through
     * onLoadNativeBaDataSuccess; a fresh load also calls onLoadSuccess first.
     */
    @Deprecated
    private void loadNativeBanner(String codeId, final IDaCallback cb,int pid) {
        log("[nativeBa] add " + (nativeDataArray.size()+1));
        final NativeBannerData nativeData=new NativeBannerData();
        nativeData.pid=pid;
        nativeData.cb=cb;
        nativeDataArray.add(nativeData);

        if(preloadNativeDataArray.size()>0){
            SuccessBannerData succData=preloadNativeDataArray.remove(0);
            nativeData.nativeAd=succData.succnativeAd;
            cb.onLoadNativeBaDataSuccess(getResultJsonStr(succData));
        }else{
            loadPreloadNativeBannerAd(codeId,cb,nativeData);
        }
    }

    /**
     * Builds the JSON handed to the play with keys title, dec, btntxt, icon and adImg. Interaction
     * types 2 and 3 get the details text, 5 gets the call text, and any other value gets the
     * download text. Returns null if a put fails.
     */
    @Deprecated
    private String getResultJsonStr(SuccessBannerData succData){
        JSONObject jsonbject=new JSONObject();
        try {
            TTNativeAd succnativeAd = succData.succnativeAd;
            jsonbject.put("title",succnativeAd.getTitle());//广告标题
            jsonbject.put("dec",succnativeAd.getDescription());//广告描述

            log("getInteractionType()" + succnativeAd.getInteractionType());

            int interactionType = succnativeAd.getInteractionType();
            switch (interactionType) {
                case 2:
                case 3:
                    jsonbject.put("btntxt","查看详情");//查看详情
                    break;
                case 5:
                    jsonbject.put("btntxt","立即拨打");//立即拨打
                    break;
                default:
                    jsonbject.put("btntxt","立即下载");//立即下载
            }

            jsonbject.put("icon",succnativeAd.getIcon().getImageUrl());//获取广告icon
            jsonbject.put("adImg",succData.base64ImgStr);//获取广告图片
            return jsonbject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @Deprecated
    public void daShowBannerView(String rect) {
        // rect carries x, y, iw and ih in dp, turned into pixels by density; for example, x 10 at
        // density 3 becomes a 30 px margin. Only the newest play record is shown, and only once: a
        // record that already has a view logs a repeat, and one without an ad logs unloaded.
        try {
            float density=mActivity.getResources().getDisplayMetrics().density;
            log("[nativeBa] show " + nativeDataArray.size() + " rect:" + rect);
            JSONObject jsonObject = new JSONObject(rect);
            int x = (int) (jsonObject.getInt("x") * density);
            int y = (int) (jsonObject.getInt("y") * density);

            int width = (int) (jsonObject.getInt("iw") * density);
            int height = (int) (jsonObject.getInt("ih") * density);
            if(nativeDataArray.size()>0){
                NativeBannerData nativeData=nativeDataArray.get(nativeDataArray.size()-1);
                if(nativeData.bannerView ==null && nativeData.nativeAd !=null){
                    RelativeLayout relativeLayout = new RelativeLayout(mActivity);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                    layoutParams.setMargins(x,y,0,0);

                    List<View> clickViewList = new ArrayList<>();
                    clickViewList.add(relativeLayout);
                    List<View> creativeViewList = new ArrayList<>();
                    creativeViewList.add(relativeLayout);

                    // bannerView is set before the view is attached, so a second call for the same
                    // record takes the repeat branch.
                    nativeData.bannerView=relativeLayout;
                    final TTNativeAd succnativeAd=nativeData.nativeAd;
                    final IDaCallback cb=nativeData.cb;
                    mActivity.addContentView(relativeLayout, layoutParams);
                    // Only interaction type 4 gets a download listener, which is tagged with the
                    // record's pid.
                    if (succnativeAd.getInteractionType() == 4) {
                        succnativeAd.setDownloadListener(new MyDownloadListener(nativeData.pid)); // 注册下载监听器
                    }
                    //可以被点击的view, 也可以把nativeView放进来意味着nativeView下的所有view都可以点击

                    succnativeAd.registerViewForInteraction(relativeLayout, clickViewList, creativeViewList, null, new CSJEvtAdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, TTNativeAd ad) {
                                    // Only clicks reach the play callback; creative clicks and
                                    // shows are just logged.
                                    if (ad != null) {
                                        //被点击
                                        if (cb != null) cb.onClick();
                                        log("registerViewForInteraction  onAdClicked");
                                    }
                                    super.onAdClicked(view, ad);
                                }

                                @Override
                                public void onAdCreativeClick(View view, TTNativeAd ad) {
                                    if (ad != null ) {
                                        //被创意点击
                                        log("registerViewForInteraction  onAdCreativeClick");
                                    }
                                    super.onAdCreativeClick(view, ad);
                                }

                                @Override
                                public void onAdShow(TTNativeAd ad) {
                                    if (ad != null) {
                                        //被展示
                                        log("registerViewForInteraction  onAdShow");
                                    }
                                    super.onAdShow(ad);
                                }
                            }
                    );
                }else{
                    if(nativeData.bannerView !=null){
                        LogHelper.e("DA","[nativeBa] show repeat");
                    }else{
                        LogHelper.e("DA","[nativeBa] err unloaded");
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    private void hideNativeBanner() {
        // Removes the newest play record even when it never got a view, and detaches its view when
        // one was attached. A record filled later by a pending load is no longer in the list, so
        // daShowBannerView will not show it.
        if (nativeDataArray.size() > 0) {
            LogHelper.d("DA", "[nativeBa] remove " + (nativeDataArray.size()-1));
            NativeBannerData nativeData = nativeDataArray.remove(nativeDataArray.size()-1);
            if (nativeData.bannerView != null) {
                ViewGroup bannerView = nativeData.bannerView;
                if (bannerView != null && bannerView.getParent() != null) {
                    ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                }
            }
        }
    }
}
