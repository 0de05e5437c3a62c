// Stand-in for the CSJ (Pangle) ad SDK's template (express) ad and its listeners.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

public interface TTNativeExpressAd {
    View getExpressAdView();

    int getInteractionType();

    void render();

    void destroy();

    void showInteractionExpressAd(Activity activity);

    void setSlideIntervalTime(int ms);

    void setCanInterruptVideoPlay(boolean can);

    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    void setVideoAdListener(ExpressVideoAdListener listener);

    void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback);

    void setDownloadListener(TTAppDownloadListener listener);

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    /** The listener of a popup (interaction) ad, which also hears the popup go. */
    interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }
}
