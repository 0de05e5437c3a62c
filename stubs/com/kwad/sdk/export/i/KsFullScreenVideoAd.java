// Stand-in for the Kuaishou ad SDK's full-screen video ad and its listener.
package com.kwad.sdk.export.i;

import android.app.Activity;

import com.kwad.sdk.video.VideoPlayConfig;

public interface KsFullScreenVideoAd {
    boolean isAdEnable();

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity, VideoPlayConfig config);

    interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int errorCode, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedVideo();
    }
}
