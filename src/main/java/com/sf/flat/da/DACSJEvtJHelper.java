/*
 * Listener classes that the CSJ SDK calls back into for load results, ad interaction, video
 * playback and app downloads. Each callback only writes a line tagged "[da] csj evt" through
 * LogHelper.log, naming the event and what the SDK passes in, such as error codes, ad counts,
 * render sizes or byte counts. The express-load, full-screen playback and reward playback
 * listeners extend DACSJDelegate.CSJBaseADData, and the two playback ones print its codeId; the
 * rest stand alone. The classes are package-private, so only code in the da package can create or
 * extend them.
 */
package com.sf.flat.da;

import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.sf.flat.support.utils.LogHelper;

import java.util.List;

/**
 * Base classes of the CSJ listeners that DACSJDelegate uses: each logs the SDK event it hears, and
 * the delegate's subclasses add the handling.
 */
public class DACSJEvtJHelper {
    /**
     * Single logging point, so every line from these listeners carries the same prefix.
     */
    private static void log(String msg) {
        LogHelper.log("[da] csj evt " + msg);
    }

    /**
     * Load listener of express ads; it inherits CSJBaseADData, though its lines print none of that
     * data.
     */
    static class CSJEvtExpressAD extends DACSJDelegate.CSJBaseADData implements TTAdNative.NativeExpressAdListener {
        @Override
        public void onError(int code, String msg) {
            log("express onError " + code + " " + msg);
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
            // A null list logs 0, the same as an empty one.
            log("express onNativeExpressAdLoad " + (ads == null ? 0 : ads.size()));
        }
    }

    /**
     * Playback listener of full-screen video; each event line carries the codeId held in
     * CSJBaseADData.
     */
    static class CSJEvtFullVideoAD extends DACSJDelegate.CSJBaseADData implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        @Override
        public void onAdShow() {
            log("full onAdShow " + codeId);
        }

        @Override
        public void onAdVideoBarClick() {
            log("full onAdVideoBarClick " + codeId);
        }

        @Override
        public void onAdClose() {
            // Only logged; a subclass that must react to the close has to override this.
            log("full onAdClose " + codeId);
        }

        @Override
        public void onVideoComplete() {
            log("full onVideoComplete " + codeId);
        }

        @Override
        public void onSkippedVideo() {
            log("full onSkippedVideo " + codeId);
        }
    }

    /**
     * Playback listener of reward video, also printing the codeId from CSJBaseADData.
     */
    static class CSJEvtRewardAD extends DACSJDelegate.CSJBaseADData implements TTRewardVideoAd.RewardAdInteractionListener {
        @Override
        public void onAdShow() {
            log("reward onAdShow " + codeId);
        }

        @Override
        public void onAdVideoBarClick() {
            log("reward onAdVideoBarClick " + codeId);
        }

        @Override
        public void onAdClose() {
            log("reward onAdClose " + codeId);
        }

        @Override
        public void onVideoComplete() {
            log("reward onVideoComplete " + codeId);
        }

        @Override
        public void onVideoError() {
            log("reward onVideoError " + codeId);
        }

        /**
         * Only the verify flag is logged; rewardAmount and rewardName are dropped here, so a
         * subclass that needs them must read them itself.
         */
        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            log("reward onRewardVerify " + codeId + " " + rewardVerify);
        }

        @Override
        public void onSkippedVideo() {
            log("reward onSkippedVideo " + codeId);
        }
    }

    /**
     * Load listener of full-screen video, separate from the playback one; it holds no ad data, so
     * its lines carry no codeId.
     */
    static class CSJEvtFullScreenVideoAdListener implements TTAdNative.FullScreenVideoAdListener {
        @Override
        public void onError(int code, String msg) {
            log("full load onError " + code + " " + msg);
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            log("full load onFullScreenVideoAdLoad");
        }

        /**
         * Logged apart from the load above, since the SDK reports the ad object and the end of
         * caching its video as two events.
         */
        @Override
        public void onFullScreenVideoCached() {
            log("full load onFullScreenVideoCached");
        }
    }

    /**
     * Reward-video counterpart of the full-screen load listener, likewise without a codeId.
     */
    static class CSJEvtRewardVideoAdListener implements TTAdNative.RewardVideoAdListener {
        @Override
        public void onError(int code, String msg) {
            log("reward load onError " + code + " " + msg);
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            log("reward load onRewardVideoAdLoad");
        }

        @Override
        public void onRewardVideoCached() {
            log("reward load onRewardVideoCached");
        }
    }

    /**
     * Load listener of self-rendered native ads.
     */
    static class CSJEvtNativeAdListener implements TTAdNative.NativeAdListener {
        @Override
        public void onError(int code, String msg) {
            log("native onError " + code + " " + msg);
        }

        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
            // Only the count is logged; the ads themselves are not kept.
            log("native onNativeAdLoad " + (ads == null ? 0 : ads.size()));
        }
    }

    /**
     * Click and show events of native ads; the view and ad arguments aren't logged.
     */
    static class CSJEvtAdInteractionListener implements TTNativeAd.AdInteractionListener {
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {
            log("native onAdClicked");
        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            log("native onAdCreativeClick");
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            log("native onAdShow");
        }
    }

    /** For banner, express and popup ads; only the popup hears onAdDismiss. */
    static class CSJEvtExpressAdInteractionListener implements TTNativeExpressAd.AdInteractionListener {
        @Override
        public void onAdDismiss() {
            log("express onAdDismiss");
        }

        @Override
        public void onAdClicked(View view, int type) {
            log("express onAdClicked " + type);
        }

        @Override
        public void onAdShow(View view, int type) {
            log("express onAdShow " + type);
        }

        @Override
        public void onRenderFail(View view, String msg, int code) {
            // The line puts code before msg, though the SDK passes msg first.
            log("express onRenderFail " + code + " " + msg);
        }

        @Override
        public void onRenderSuccess(View view, float width, float height) {
            // Sizes print as floats, e.g. 640.0x100.0.
            log("express onRenderSuccess " + width + "x" + height);
        }
    }

    /** For draw ads. */
    static class CSJEvtAdExpressAdInteractionListener implements TTNativeExpressAd.ExpressAdInteractionListener {
        /**
         * The same events as the listener above, less onAdDismiss; the lines are tagged draw to
         * tell them apart.
         */
        @Override
        public void onAdClicked(View view, int type) {
            log("draw onAdClicked " + type);
        }

        @Override
        public void onAdShow(View view, int type) {
            log("draw onAdShow " + type);
        }

        @Override
        public void onRenderFail(View view, String msg, int code) {
            log("draw onRenderFail " + code + " " + msg);
        }

        @Override
        public void onRenderSuccess(View view, float width, float height) {
            log("draw onRenderSuccess " + width + "x" + height);
        }
    }

    /**
     * Video playback events of draw ads.
     */
    static class CSJEvtAdExpressVideoAdListener implements TTNativeExpressAd.ExpressVideoAdListener {
        @Override
        public void onVideoLoad() {
            log("draw onVideoLoad");
        }

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            log("draw onVideoError " + errorCode + " " + extraCode);
        }

        @Override
        public void onVideoAdStartPlay() {
            log("draw onVideoAdStartPlay");
        }

        @Override
        public void onVideoAdPaused() {
            log("draw onVideoAdPaused");
        }

        @Override
        public void onVideoAdContinuePlay() {
            log("draw onVideoAdContinuePlay");
        }

        /**
         * Empty: progress ticks write nothing, unlike every other event here.
         */
        @Override
        public void onProgressUpdate(long current, long duration) {
        }

        @Override
        public void onVideoAdComplete() {
            log("draw onVideoAdComplete");
        }

        @Override
        public void onClickRetry() {
            log("draw onClickRetry");
        }
    }

    /**
     * Download listener of ads whose click downloads an app; fileName is never logged.
     */
    static class CSJEvtTTAppDownloadListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
            log("download onIdle");
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            // Byte counts print as current/total, e.g. 1048576/4194304.
            log("download active " + appName + " " + currBytes + "/" + totalBytes);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            log("download paused " + appName);
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            log("download failed " + appName);
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            log("download finished " + appName);
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            log("installed " + appName);
        }
    }
}
