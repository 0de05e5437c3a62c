/*
 * Adapts KsAdSDK to IDADelegate, preloading and showing reward, full-screen and draw-feed video
 * ads. preload and play dispatch on the ad type into per-placement state objects kept in two maps
 * keyed by the numeric placement id. A video object waits in mMapLoadedVideo until play removes
 * it. A draw object moves from mMapLoadedDraw into mShowingDraw once shown. Each object's bReady
 * and bLoading flags decide whether a request reuses it, waits on it or starts a new load, and its
 * callbacks are nulled after their final call. init must run before loading, and bindActivity must
 * run before play, since showing reads mActivity.
 */
package com.sf.flat.da;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.KsAdSDK;
import com.kwad.sdk.SdkConfig;
import com.kwad.sdk.export.i.IAdRequestManager;
import com.kwad.sdk.export.i.KsDrawAd;
import com.kwad.sdk.export.i.KsFullScreenVideoAd;
import com.kwad.sdk.export.i.KsRewardVideoAd;
import com.kwad.sdk.protocol.model.AdScene;
import com.kwad.sdk.video.VideoPlayConfig;
import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DAKuaiShouDelegate implements IDADelegate {
	private MainActivity mActivity;
	private boolean inited = false;

	private static void log(String msg) {
		LogHelper.log("[da] ks " + msg);
	}

	/**
	 * The app id and app name come from Utils.getString on the application context. inited is set
	 * only after KsAdSDK.init returns, so hasInited stays false if that call throws.
	 */
	@Override public void init(Context ctx) {
		KsAdSDK.init(ctx.getApplicationContext(),
				new SdkConfig.Builder().appId(Utils.getString(ctx.getApplicationContext(), "kuaishouAppId"))
				.appName(Utils.getString(ctx.getApplicationContext(), "app_name")).showNotification(true)
				.debug(true).build());
		inited = true;
	}

	@Override public boolean hasInited() {
		return inited;
	}

	/**
	 * Only the activity is kept; the videoLayer argument is ignored, and showDrawAd reads
	 * mActivity.videoLayer instead.
	 */
	@Override public void bindActivity(MainActivity activity, ViewGroup videoLayer) {
		mActivity = activity;
	}

	/**
	 * State for one load and show of one placement. The base preload and play do nothing; each
	 * subclass supplies the SDK calls.
	 */
	private static class KSBaseADData {
		Long posId;
		boolean bReady = false;//预加载好了
		boolean bLoading = false;//加载中
		boolean bShow = false;//播放成功了
		boolean bComplete = false;//播放完毕
		boolean bCancel = false;//中断
		boolean bLandscape = false;//横屏
		IDaCallback playCB;//播放回调
		IDaCallback preloadCB;//预加载回调
		String errMsg = "";
		/**
		 * Set by _playVideo and _playFeedVideo; passed to DAManager.onEvent when a click is
		 * reported.
		 */
		int pid;

		/**
		 * Start time of the latest load, passed to DAManager.onLoadEvent when the load succeeds.
		 */
		long loadTs;
		/**
		 * Counts the loads of this object, so a load's timeout fires only while that load is the
		 * latest.
		 */
		int loadSeq;

		void preload() {
		}

		void play() {
		}
	}

	private class KSRewardAD extends KSBaseADData implements KsRewardVideoAd.RewardAdInteractionListener {
		private KsRewardVideoAd ksAdObj;//快手对象

		/**
		 * The flags, loadTs and loadSeq are set before the SDK request, so the timeout closure
		 * captures this load's seq.
		 */
		@Override void preload() {
			bLoading = true;
			bReady = false;
			loadTs = System.currentTimeMillis();
			final int seq = ++loadSeq;
			KsAdSDK.getAdManager().loadRewardVideoAd(new AdScene(posId), new IAdRequestManager.RewardVideoAdListener() {
				@Override public void onError(int errorCode, String msg) {

					log(posId + " reward load err:" + errorCode + msg);
					bReady = false;
					bLoading = false;
					// A waiting player takes precedence: only playCB is told, and preloadCB is
					// left as is.
					if (playCB != null) {
						playCB.onLoadFail(msg);
						playCB = null;
					} else if (preloadCB != null) {
						preloadCB.onLoadFail(msg);
						preloadCB = null;
					}
				}

				@Override public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> adList) {
					log(posId + " reward load");
					DAManager.onLoadEvent("ks_rewardLoad", loadTs);
					bLoading = false;
					// Only the first ad in the list is used; a null or empty list goes through
					// onError(-1, "adList null"), so callers see the ordinary failure path.
					if (adList != null && adList.size() > 0) {
						bReady = true;
						ksAdObj = adList.get(0);
						if (playCB != null) {
							play();
						} else if (preloadCB != null) {
							preloadCB.onLoadSuccess();
							preloadCB = null;
							// Puts this object back under posId, so the next _playVideo finds the
							// ready ad in the map.
							mMapLoadedVideo.put(posId, KSRewardAD.this);
						}
					} else {
						onError(-1, "adList null");
					}
				}
			});
			// If this load is still pending after 10 000 ms, a waiting player gets onClose(5) and a
			// preloader gets onLoadFail("timeout"); a later load of this object has its own timer.
			// A late SDK result then finds both callbacks cleared unless new ones were attached,
			// so it only updates bReady and ksAdObj.
			DAManager.getInstance().getHandler().postDelayed(() -> {
				if (bLoading && seq == loadSeq) {
					bLoading = false;
					bReady = false;
					if (playCB != null) {
						log("reward timeout playing:" + posId);
						playCB.onClose(5, "");
						playCB = null;
						preloadCB = null;
					} else if (preloadCB != null) {
						log("reward timeout preload:" + posId);
						preloadCB.onLoadFail("timeout");
						preloadCB = null;
					}
				}
			}, 10000);
		}

		/**
		 * Acts only while a playCB is attached. A missing ad or one whose isAdEnable is false
		 * closes with type 8 "err state". Portrait play passes null config.
		 */
		@Override void play() {
			if (playCB != null) {
				if (ksAdObj != null && ksAdObj.isAdEnable()) {
					ksAdObj.setRewardAdInteractionListener(this);
					VideoPlayConfig params = null;
					if (bLandscape) {
						params = new VideoPlayConfig.Builder().showLandscape(true).build();
					}
					ksAdObj.showRewardVideoAd(mActivity, params);

				} else {
					playCB.onClose(8, "err state");
					playCB = null;
				}
			}
		}

		@Override public void onAdClicked() {
			log(posId + " reward click");
			DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
			if (playCB != null) {
				playCB.onClick();
			}
		}

		@Override public void onVideoPlayStart() {
			log(posId + " reward start");
			bShow = true;
			if (playCB != null) {
				playCB.onStartPlay();
			}
		}

		/**
		 * Close type: 2 if bComplete, else 7 if playback started, else 4. For example, a video
		 * that started and was closed before the end gives bShow true and bComplete false, so 7.
		 * errMsg carries the last play error.
		 */
		@Override public void onPageDismiss() {
			log(posId + " reward close");
			if (playCB != null) {
				int closeType = 4;
				if (bComplete) {
					closeType = 2;
				} else if (bShow) {
					closeType = 7;
				}
				playCB.onClose(closeType, errMsg);
				playCB = null;
			}
		}

		/**
		 * Kept only for onPageDismiss. For example, error 3 with extra 10 is stored as "3.10".
		 */
		@Override public void onVideoPlayError(int errorCode, int extra) {
			log(posId + " reward err" + errorCode + " extra:" + extra);
			errMsg = errorCode + "." + extra;
		}

		@Override public void onVideoPlayEnd() {
			log(posId + " reward end");
			bComplete = true;
		}

		/**
		 * Reward verification counts as completion even if onVideoPlayEnd never arrives.
		 */
		@Override public void onRewardVerify() {
			bComplete = true;
			log(posId + " reward succ");
		}

	}

	private class KSFullVideoAD extends KSBaseADData implements KsFullScreenVideoAd.FullScreenVideoAdInteractionListener {
		KsFullScreenVideoAd ksAdObj;

		/**
		 * Same load protocol as KSRewardAD.preload, including the seq check and the 10 000 ms
		 * timer, but it uses the full-screen loader.
		 */
		@Override void preload() {
			bLoading = true;
			bReady = false;
			loadTs = System.currentTimeMillis();
			final int seq = ++loadSeq;
			KsAdSDK.getAdManager().loadFullScreenVideoAd(new AdScene(posId), new IAdRequestManager.FullScreenVideoAdListener() {
				@Override public void onError(int errorCode, String msg) {
					log(posId + " full load err:" + errorCode + msg);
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

				@Override public void onFullScreenVideoAdLoad(@Nullable List<KsFullScreenVideoAd> adList) {
					log(posId + " full load");
					DAManager.onLoadEvent("ks_fullLoad", loadTs);
					bLoading = false;
					if (adList != null && adList.size() > 0) {
						bReady = true;
						ksAdObj = adList.get(0);
						if (playCB != null) {
							play();
						} else if (preloadCB != null) {
							preloadCB.onLoadSuccess();
							preloadCB = null;
							mMapLoadedVideo.put(posId, KSFullVideoAD.this);
						}
					} else {
						onError(-1, "adList null");
					}
				}
			});

			// Same timeout rule as the reward load: the timer only acts if this load is still the
			// latest and still pending.
			DAManager.getInstance().getHandler().postDelayed(() -> {
				if (bLoading && seq == loadSeq) {
					bLoading = false;
					bReady = false;
					if (playCB != null) {
						log(posId + " timeout playing:" + posId);
						playCB.onClose(5, "");
						playCB = null;
						preloadCB = null;
					} else if (preloadCB != null) {
						log(posId + " timeout preload:" + posId);
						preloadCB.onLoadFail("timeout");
						preloadCB = null;
					}
				}
			}, 10 * 1000);
		}

		@Override void play() {
			if (playCB != null) {
				if (ksAdObj != null && ksAdObj.isAdEnable()) {
					ksAdObj.setFullScreenVideoAdInteractionListener(this);
					VideoPlayConfig params = null;
					if (bLandscape) {
						params = new VideoPlayConfig.Builder().showLandscape(true).build();
					}
					ksAdObj.showFullScreenVideoAd(mActivity, params);
				} else {
					playCB.onClose(8, "err state");
					playCB = null;
				}
			}
		}

		@Override public void onAdClicked() {
			log(posId + " full click");
			DAManager.getInstance().onEvent(pid, DAConfig.EVT_TYPE_CLICK, null);
			if (playCB != null) {
				playCB.onClick();
			}
		}

		/**
		 * bCancel outranks completion, so a skipped video that also reached its end closes with
		 * type 3.
		 */
		@Override public void onSkippedVideo() {
			bCancel = true;
			log(posId + " full cancel");
		}

		@Override public void onVideoPlayStart() {
			log(posId + " full start");
			bShow = true;
			if (playCB != null) {
				playCB.onStartPlay();
			}
		}

		/**
		 * Priority: skipped (3), then completed (2), then started (7), else 4.
		 */
		@Override public void onPageDismiss() {
			log(posId + " full close");
			if (playCB != null) {
				int closeType = 4;
				if (bCancel) {
					closeType = 3;
				} else if (bComplete) {
					closeType = 2;
				} else if (bShow) {
					closeType = 7;
				}

				playCB.onClose(closeType, errMsg);
				playCB = null;
			}
		}

		@Override public void onVideoPlayError(int errorCode, int extra) {
			log(posId + " full err" + errorCode + " extra:" + extra);
			errMsg = errorCode + "." + extra;
		}

		@Override public void onVideoPlayEnd() {
			log(posId + " full end");
			bComplete = true;
		}

	}

	/**
	 * A draw-feed ad is shown by attaching its SDK view to mActivity.videoLayer under a view id,
	 * not through an SDK show call.
	 */
	private class KSDrawAD extends KSBaseADData {
		KsDrawAd ksAdObj;
		String viewId;

		@Override void preload() {
			bLoading = true;
			bReady = false;
			loadTs = System.currentTimeMillis();
			KsAdSDK.getAdManager().loadDrawAd(new AdScene(posId), new IAdRequestManager.DrawAdListener() {
				@Override public void onError(int errorCode, String msg) {
					log("drawAD fail:" + msg);
					bReady = false;
					bLoading = false;
					if (preloadCB != null) {
						preloadCB.onLoadFail(msg);
						preloadCB = null;
					}
				}

				@Override public void onDrawAdLoad(@Nullable List<KsDrawAd> adList) {
					bLoading = false;
					// Cleared again below when the list holds no ad.
					bReady = true;
					if (adList != null && !adList.isEmpty()) {
						log("drawAD load sussess");
						// The ad is stored and wired only while a preload callback is attached;
						// otherwise ksAdObj stays unset, and a later play(viewId) takes the
						// close-8 path.
						if (preloadCB != null) {
							ksAdObj = adList.get(0);
							// Clicks and shows are both reported to playCB as onClose, with types
							// 6 and 9. playCB is not cleared here, so one play can receive several
							// of these.
							ksAdObj.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
								@Override public void onAdClicked() {
									log("drawAD onAdClicked");
									if (playCB != null) {
										playCB.onClose(6, "");
									}
								}

								@Override public void onAdShow() {
									log("drawAD onAdShow");
									if (playCB != null) {
										playCB.onClose(9, "");
									}
								}
							});
							preloadCB.onLoadSuccess();
							preloadCB = null;
						}
					} else {
						log("drawAD null");
						bReady = false;
						if (preloadCB != null) {
							preloadCB.onLoadFail("null");
							preloadCB = null;
						}
					}
				}
			});
		}

		/**
		 * viewId is stored so hideDrawAd can release the same view later.
		 */
		void play(String viewId) {
			if (ksAdObj != null) {
				this.viewId = viewId;
				showDrawAd(this, viewId);
			} else if (playCB != null) {
				playCB.onClose(8, ksAdObj != null ? "not render" : "not loading");
				playCB = null;
			}
		}
	}

	/**
	 * One object per placement id. A preload replaces the entry only when the existing object is
	 * neither ready nor loading.
	 */
	private Map<Long, KSBaseADData> mMapLoadedVideo = new HashMap<Long, KSBaseADData>();//预加载的视频
	private Map<Long, KSDrawAD> mMapLoadedDraw = new HashMap<Long, KSDrawAD>();//预加载的信息流
	private KSDrawAD mShowingDraw;//当前显示的信息流，一次只显示1个

	/**
	 * preloadCB must be non-null on every path, since each path calls it directly or stores it.
	 */
	@Override public void preload(int adType, String posId, IDaCallback preloadCB, String params) {
		switch (adType) {
			case DAConfig.DaTypeFullVideoLandscape:
			case DAConfig.DaTypeRewardVideo:
			case DAConfig.DaTypeRewardVideoLandscape:
			case DAConfig.DaTypeFullVideo: {
				_preloadVideo(adType, posId, preloadCB);
			}
			break;
			case DAConfig.DaTypeDrawFeedVideo: {
				_preloadDrawFeed(posId, preloadCB);
			}
			break;
			default://其他的无缓存
			{
				preloadCB.onLoadFail("not support");
			}
			break;
		}

	}

	/**
	 * posId must parse as a long, or Long.parseLong throws. A ready entry answers success without
	 * reloading. A loading entry only swaps in the new callback, and the previous preloadCB is
	 * dropped without a call.
	 */
	private void _preloadVideo(int adType, String posId, IDaCallback preloadCB) {
		KSBaseADData existObj = mMapLoadedVideo.get(Long.parseLong(posId));
		if (existObj != null) {
			if (existObj.bReady) {
				preloadCB.onLoadSuccess();
				return;
			} else if (existObj.bLoading) {//正在加载中，只是更新回调
				existObj.preloadCB = preloadCB;
				log("hit reload, skip");
				return;
			}
		}
		KSBaseADData obj = existObj;
		// For the four video types this always builds a fresh object, so a stale existObj is
		// replaced rather than reloaded.
		switch (adType) {
			case DAConfig.DaTypeFullVideo:
			case DAConfig.DaTypeFullVideoLandscape: {
				obj = new KSFullVideoAD();
				obj.bLandscape = adType == DAConfig.DaTypeFullVideoLandscape;
				break;
			}
			case DAConfig.DaTypeRewardVideoLandscape:
			case DAConfig.DaTypeRewardVideo: {
				obj = new KSRewardAD();
				obj.bLandscape = adType == DAConfig.DaTypeRewardVideoLandscape;
				break;
			}
		}
		obj.posId = Long.parseLong(posId);
		obj.preloadCB = preloadCB;
		obj.preload();
		mMapLoadedVideo.put(obj.posId, obj);
	}

	/**
	 * Same reuse rules as _preloadVideo; each new load goes into mMapLoadedDraw under its
	 * placement id.
	 */
	private void _preloadDrawFeed(String posId, IDaCallback preloadCB) {
		KSDrawAD oldObj = mMapLoadedDraw.get(Long.parseLong(posId));
		if (oldObj != null) {
			if (oldObj.bReady) {
				preloadCB.onLoadSuccess();
				return;
			} else if (oldObj.bLoading) {
				oldObj.preloadCB = preloadCB;
				log("hit reload, skip");
				return;
			}
		}
		KSDrawAD ad = new KSDrawAD();
		ad.posId = Long.parseLong(posId);
		ad.preloadCB = preloadCB;
		ad.preload();
		mMapLoadedDraw.put(ad.posId, ad);
	}

	/**
	 * For draw feeds, viewId carries a JSON string with an "id" key that names the target view.
	 */
	@Override public void play(int adType, String posId, IDaCallback callback, String viewId, int pid) {
		switch (adType) {
			case DAConfig.DaTypeFullVideo:
			case DAConfig.DaTypeFullVideoLandscape:
			case DAConfig.DaTypeRewardVideoLandscape:
			case DAConfig.DaTypeRewardVideo: {
				_playVideo(adType, posId, callback, pid);
			}
			break;
			case DAConfig.DaTypeDrawFeedVideo: {
				_playFeedVideo(posId, callback, viewId, pid);
			}
			break;
			default: {
				callback.onClose(8, "not support");
			}
			break;
		}
	}

	/**
	 * The object is removed from the cache, so one loaded ad serves only one play. If it is still
	 * loading, the load callback calls play() because playCB is now set, or the timeout closes it
	 * with type 5.
	 */
	private void _playVideo(int adType, String posId, IDaCallback playCB, int pid) {
		//尝试从缓存获取
		KSBaseADData obj = mMapLoadedVideo.remove(Long.parseLong(posId));
		if (obj == null) {
			switch (adType) {
				case DAConfig.DaTypeFullVideo:
				case DAConfig.DaTypeFullVideoLandscape: {
					obj = new KSFullVideoAD();
					break;
				}
				case DAConfig.DaTypeRewardVideoLandscape:
				case DAConfig.DaTypeRewardVideo: {
					obj = new KSRewardAD();
					break;
				}
			}
		}
		obj.posId = Long.parseLong(posId);
		obj.playCB = playCB;
		// Cleared so a pending load result reaches the player only.
		obj.preloadCB = null;
		obj.pid = pid;
		// Orientation is recomputed from the play request and overrides whatever the preload set.
		obj.bLandscape = adType == DAConfig.DaTypeFullVideoLandscape || adType == DAConfig.DaTypeRewardVideoLandscape;
		if (obj.bReady) {
			obj.play();
		} else if (obj.bLoading) {
			log("hit reload, do nothing");
		} else {
			obj.preload();
		}
	}

	/**
	 * params {"id":"v1"} gives idx "v1". Bad JSON or a missing "id" raises JSONException and
	 * closes with type 8 and the exception text. An ad already showing is reused before the map is
	 * consulted.
	 */
	private void _playFeedVideo(String posId, IDaCallback playCB, String params, int pid) {
		try {
			JSONObject data = new JSONObject(params);
			String idx = data.getString("id");
			KSDrawAD ad = mShowingDraw != null ? mShowingDraw : mMapLoadedDraw.remove(Long.parseLong(posId));
			if (ad == null) {
				playCB.onClose(8, "not load");
			} else {
				ad.posId = Long.parseLong(posId);
				// The play that showed this ad until now is closed before this one takes it over.
				if (ad.playCB != null) ad.playCB.onClose(2, "");
				ad.playCB = playCB;
				ad.preloadCB = null;
				ad.pid = pid;

				ad.play(idx);
			}
		} catch (JSONException e) {
			playCB.onClose(8, e.toString());
		}
	}

	/**
	 * mShowingDraw is set even when videoLayer is null, so hideDrawAd still clears it.
	 */
	private void showDrawAd(KSDrawAD ad, String viewId) {
		mShowingDraw = ad;
		if (mActivity.videoLayer != null) {
			View view = ad.ksAdObj.getDrawView(mActivity);
			mActivity.videoLayer.bindDrawAd(view, viewId);
		}
	}

	/**
	 * Releases the view by the viewId stored in play, closes the current play with type 2, and
	 * clears the slot. It does nothing when no draw ad is showing.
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

	@Override public void daShowBannerView(String posId) {

	}

	/**
	 * Only draw ads are closed from outside; closePlay and daShowBannerView take no action in this
	 * delegate.
	 */
	@Override public void closeDraw() {
		hideDrawAd();
	}

	@Override public void closePlay() {
	}
}
