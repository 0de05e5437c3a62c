// Stand-in for the Kuaishou ad SDK's entry point and the ads it delivers; nothing is fetched from a
// network. A load with posId 0 fails through onError, any other delivers one ad. Every answer is
// posted on the main looper, as the SDK answers. A shown video ad runs its listener through start,
// video end, reward and close and is spent; a draw ad's view reports show once attached to a window
// and a click when clicked.
package com.kwad.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.kwad.sdk.export.i.IAdRequestManager;
import com.kwad.sdk.export.i.KsDrawAd;
import com.kwad.sdk.export.i.KsFullScreenVideoAd;
import com.kwad.sdk.export.i.KsRewardVideoAd;
import com.kwad.sdk.protocol.model.AdScene;
import com.kwad.sdk.video.VideoPlayConfig;

import java.util.Collections;

public class KsAdSDK {
    // Not final: a test may hand in a manager of its own, one that answers when the test says.
    private static IAdRequestManager MANAGER = new StandInManager();

    public static void init(Context context, SdkConfig config) {
        Log.d("KsAdSDK", "stand-in init appId:" + config.appId + " name:" + config.appName);
    }

    public static IAdRequestManager getAdManager() {
        return MANAGER;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class StandInManager implements IAdRequestManager {
        @Override
        public void loadRewardVideoAd(AdScene scene, RewardVideoAdListener l) {
            post(scene.posId == 0 ? () -> l.onError(-1, "posId 0")
                    : () -> l.onRewardVideoAdLoad(Collections.singletonList(new Reward())));
        }

        @Override
        public void loadFullScreenVideoAd(AdScene scene, FullScreenVideoAdListener l) {
            post(scene.posId == 0 ? () -> l.onError(-1, "posId 0")
                    : () -> l.onFullScreenVideoAdLoad(Collections.singletonList(new FullVideo())));
        }

        @Override
        public void loadDrawAd(AdScene scene, DrawAdListener l) {
            post(scene.posId == 0 ? () -> l.onError(-1, "posId 0")
                    : () -> l.onDrawAdLoad(Collections.singletonList(new Draw())));
        }
    }

    private static class Reward implements KsRewardVideoAd {
        private RewardAdInteractionListener listener;
        private boolean shown;

        @Override
        public boolean isAdEnable() {
            return !shown;
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void showRewardVideoAd(Activity activity, VideoPlayConfig config) {
            shown = true;
            RewardAdInteractionListener l = listener;
            post(() -> {
                l.onVideoPlayStart();
                l.onVideoPlayEnd();
                l.onRewardVerify();
                l.onPageDismiss();
            });
        }
    }

    private static class FullVideo implements KsFullScreenVideoAd {
        private FullScreenVideoAdInteractionListener listener;
        private boolean shown;

        @Override
        public boolean isAdEnable() {
            return !shown;
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void showFullScreenVideoAd(Activity activity, VideoPlayConfig config) {
            shown = true;
            FullScreenVideoAdInteractionListener l = listener;
            post(() -> {
                l.onVideoPlayStart();
                l.onVideoPlayEnd();
                l.onPageDismiss();
            });
        }
    }

    private static class Draw implements KsDrawAd {
        private AdInteractionListener listener;
        private View view;

        @Override
        public View getDrawView(Context context) {
            if (view == null) {
                view = new View(context);
                view.setOnClickListener(v -> listener.onAdClicked());
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        listener.onAdShow();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            return view;
        }

        @Override
        public void setAdInteractionListener(AdInteractionListener l) {
            listener = l;
        }
    }
}
