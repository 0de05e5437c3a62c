// Stand-in for the CSJ (Pangle) ad SDK's loader and the ads it delivers; nothing is fetched from a
// network. A load with an empty code id fails through onError, any other delivers one ad made from
// the slot. Every answer is posted on the main looper, as the SDK answers. A rendered express ad is
// a plain view that reports show once attached to a window and click when clicked; a shown video ad
// runs its listener through show, video end, reward and close. Download listeners are only kept.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

class StandInAdNative implements TTAdNative {
    /** A landing-page ad: nothing to download. */
    private static final int INTERACTION_TYPE = 3;
    private final Context context;

    StandInAdNative(Context context) {
        this.context = context;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void answer(AdSlot slot, Runnable load, Runnable error) {
        post(TextUtils.isEmpty(slot.codeId) ? error : load);
    }

    private void loadExpress(AdSlot slot, NativeExpressAdListener l) {
        answer(slot, () -> l.onNativeExpressAdLoad(Collections.singletonList(new Express(context, slot))),
                () -> l.onError(-1, "empty code id"));
    }

    @Override
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    @Override
    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    @Override
    public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    @Override
    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener l) {
        loadExpress(slot, l);
    }

    @Override
    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        answer(slot, () -> {
            l.onFullScreenVideoAdLoad(new FullVideo());
            l.onFullScreenVideoCached();
        }, () -> l.onError(-1, "empty code id"));
    }

    @Override
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        answer(slot, () -> {
            l.onRewardVideoAdLoad(new Reward());
            l.onRewardVideoCached();
        }, () -> l.onError(-1, "empty code id"));
    }

    @Override
    public void loadNativeAd(AdSlot slot, NativeAdListener l) {
        answer(slot, () -> l.onNativeAdLoad(Collections.singletonList(new NativeAd(context, slot))),
                () -> l.onError(-1, "empty code id"));
    }

    static class Express implements TTNativeExpressAd {
        private final AdSlot slot;
        private final View view;
        private ExpressAdInteractionListener listener;
        private TTAppDownloadListener downloadListener;

        Express(Context context, AdSlot slot) {
            this.slot = slot;
            view = new View(context);
            view.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(v, INTERACTION_TYPE);
            });
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (listener != null) listener.onAdShow(v, INTERACTION_TYPE);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }

        @Override
        public View getExpressAdView() {
            return view;
        }

        @Override
        public int getInteractionType() {
            return INTERACTION_TYPE;
        }

        @Override
        public void render() {
            post(() -> {
                if (listener != null) listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
            });
        }

        @Override
        public void destroy() {
            listener = null;
        }

        /** The popup: its dismissal reaches the listener of an interaction ad. */
        @Override
        public void showInteractionExpressAd(Activity activity) {
            Dialog dialog = new Dialog(activity);
            dialog.setContentView(view);
            dialog.setOnDismissListener(d -> {
                if (listener instanceof AdInteractionListener) ((AdInteractionListener) listener).onAdDismiss();
            });
            dialog.show();
        }

        /** One ad only: nothing to slide. */
        @Override
        public void setSlideIntervalTime(int ms) {
        }

        /** No video plays here. */
        @Override
        public void setCanInterruptVideoPlay(boolean can) {
        }

        @Override
        public void setVideoAdListener(ExpressVideoAdListener l) {
        }

        /** Nobody dislikes a stand-in ad. */
        @Override
        public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        }

        @Override
        public void setExpressInteractionListener(ExpressAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener l) {
            downloadListener = l;
        }
    }

    static class FullVideo implements TTFullScreenVideoAd {
        private FullScreenVideoAdInteractionListener listener;
        private TTAppDownloadListener downloadListener;

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener l) {
            downloadListener = l;
        }

        @Override
        public void showFullScreenVideoAd(Activity activity) {
            FullScreenVideoAdInteractionListener l = listener;
            post(() -> {
                l.onAdShow();
                l.onVideoComplete();
                l.onAdClose();
            });
        }
    }

    static class Reward implements TTRewardVideoAd {
        private RewardAdInteractionListener listener;
        private TTAppDownloadListener downloadListener;

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
            listener = l;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener l) {
            downloadListener = l;
        }

        @Override
        public void showRewardVideoAd(Activity activity) {
            RewardAdInteractionListener l = listener;
            post(() -> {
                l.onAdShow();
                l.onVideoComplete();
                l.onRewardVerify(true, 1, "");
                l.onAdClose();
            });
        }
    }

    /** A native ad whose one image is a blank picture of the accepted size, kept in the cache folder. */
    static class NativeAd implements TTNativeAd {
        private final String codeId;
        private final TTImage image;
        private TTAppDownloadListener downloadListener;

        NativeAd(Context context, AdSlot slot) {
            codeId = slot.codeId;
            // Written once: a later ad of the same size must not rewrite it while an image loader reads it.
            File file = new File(context.getCacheDir(), "ad_" + slot.imageWidth + "x" + slot.imageHeight + ".png");
            File part = new File(file.getPath() + ".part");
            if (!file.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(slot.imageWidth, slot.imageHeight, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(part)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                part.renameTo(file);
            }
            image = new TTImage(Uri.fromFile(file).toString());
        }

        @Override
        public String getTitle() {
            return "ad " + codeId;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public TTImage getIcon() {
            return image;
        }

        @Override
        public List<TTImage> getImageList() {
            return Collections.singletonList(image);
        }

        @Override
        public int getInteractionType() {
            return INTERACTION_TYPE;
        }

        @Override
        public void setDownloadListener(TTAppDownloadListener l) {
            downloadListener = l;
        }

        /** Shows at once and reports a click on any of the click views. */
        @Override
        public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews,
                                               View dislikeView, AdInteractionListener l) {
            for (View v : clickViews) {
                v.setOnClickListener(c -> l.onAdClicked(c, this));
            }
            post(() -> l.onAdShow(this));
        }
    }
}
