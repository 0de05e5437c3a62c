/*
 * Stacks two game video layers, keyed "0" and "1", over a hidden draw-ad layer keyed "da" in a
 * black frame, and routes play, pause, resume, position and data calls to them by id. One id at a
 * time can be hooked to the ad layer through drawViewHookId: while hooked, that game view is
 * hidden, the ad layer shown, and calls for that id go to "da". switchToDraw and switchToGame keep
 * both visibilities in step, and destoryVideo, setData and releaseDrawAd undo the hook before
 * changing views.
 */
package com.sf.flat.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sf.flat.MainActivity;
import com.sf.flat.support.utils.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoPageView extends FrameLayout {

    /**
     * Must stay in step with videoGame0 and videoGame1, which createVideo and destoryVideo update
     * together.
     */
    private Map<String, VideoView> videoGameMap = new HashMap<String, VideoView>();
    private MainActivity activity;
    private VideoView videoGame0;
    private VideoView videoGame1;
    private VideoViewDA videoDaLayer;

    /**
     * Empty string means no id is hooked.
     */
    private String drawViewHookId = "";

    public VideoPageView(MainActivity act) {
        super(act);
        this.activity = act;
        init(act);
    }

    public void init(Context context) {


        this.setBackgroundColor(android.graphics.Color.BLACK);

        // Added first, so the game views added after it draw on top.
        videoDaLayer = new VideoViewDA(activity);
        videoDaLayer.setVisibility(View.GONE);
        this.addView(videoDaLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoGame0 = new VideoViewGame(context);
        this.addView(videoGame0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoGame1 = new VideoViewGame(context);
        this.addView(videoGame1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoGameMap.put("0", videoGame0);
        videoGameMap.put("1", videoGame1);
        videoGameMap.put("da", videoDaLayer);

    }


    /**
     * Only "0" or "1" whose view is missing is recreated; other ids are ignored.
     */
    public void createVideo(String vid) {

        if (vid.equals("0")) {
            if (videoGame0 == null) {
                videoGame0 = new VideoViewGame(this.getContext());
                this.addView(videoGame0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoGameMap.put("0", videoGame0);
            }
        } else if (vid.equals("1")) {
            if (videoGame1 == null) {
                videoGame1 = new VideoViewGame(this.getContext());
                this.addView(videoGame1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoGameMap.put("1", videoGame1);
            }
        }
    }

    public void destoryVideo(String vid) {
        // A draw ad that stands in for this video leaves with it, so no hook outlives the video.
        switchToGame(vid);
        if (vid.equals("0")) {
            if (videoGame0 != null) {
                this.removeView(videoGame0);
                videoGame0 = null;
                videoGameMap.remove("0");
            }
        } else if (vid.equals("1")) {
            if (videoGame1 != null) {
                this.removeView(videoGame1);
                videoGame1 = null;
                videoGameMap.remove("1");
            }
        }
    }


    /**
     * "draw" hooks vid to the ad layer and ignores value; any other name first unhooks vid, then
     * goes to that view's intVideoData.
     */
    public void setData(String vid, String name, String value) {

        if (name.equals("draw")) {
            switchToDraw(vid);
        } else {
            if (vid.equals(drawViewHookId)) {
                switchToGame(vid);
            }

            VideoView videoView = videoGameMap.get(vid);
            if (videoView != null) {
                videoView.intVideoData(name, value);
            }
        }
    }


    /**
     * Plays the chosen view and pauses all others, so at most one plays; a hooked id is redirected
     * to "da".
     */
    public void play(String vid) {
        if(vid.equals(drawViewHookId)){
            vid = "da";
        }


        Iterator<Map.Entry<String, VideoView>> entries = videoGameMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, VideoView> entry = entries.next();
            if (entry.getKey().equals(vid)) {
                entry.getValue().play();
            } else {
                entry.getValue().pause();
            }
        }
    }

    public void pause(String vid) {
        if(vid.equals(drawViewHookId)){
            vid = "da";
        }

        VideoView videoView = videoGameMap.get(vid);
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void resume(String vid) {//直接播放
        if(vid.equals(drawViewHookId)){
            vid = "da";
        }

        Iterator<Map.Entry<String, VideoView>> entries = videoGameMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, VideoView> entry = entries.next();
            if (entry.getKey().equals(vid)) {
                entry.getValue().resume();
            } else {
                entry.getValue().pause();
            }

        }
    }

    /**
     * Converts dip to pixels with screen density, so "100" at density 2.0 gives 200; an id with no
     * view moves the ad layer instead.
     */
    public void setPos(String vid, String ydip) {
        if(vid.equals(drawViewHookId)){
            vid = "da";
        }
        float y = Float.parseFloat(ydip) * getResources().getDisplayMetrics().density;
        VideoView videoView = videoGameMap.get(vid);
        if (videoView != null) {
            videoView.setY(y);
        } else {
            videoDaLayer.setY(y);
        }
    }

    public void pauseAll() {
        Iterator<Map.Entry<String, VideoView>> entries = videoGameMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, VideoView> entry = entries.next();
            entry.getValue().pause();
        }

        // Also clears the static curVUrl shared by all VideoViewGame instances.
        VideoViewGame.curVUrl = null;
    }

    public void setMute(boolean mute) {
        Iterator<Map.Entry<String, VideoView>> entries = videoGameMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, VideoView> entry = entries.next();
            entry.getValue().setMute(mute);

        }
    }

    /**
     * vid must have a view in the map, since get(vid) is used without a null check.
     */
    private void switchToDraw(String vid) {
        if (!drawViewHookId.equals(vid)) {
            // The video that the ad stood in for until now shows again.
            switchToGame(drawViewHookId);
            drawViewHookId = vid;
            videoDaLayer.setVisibility(View.VISIBLE);

            videoGameMap.get(vid).setVisibility(View.GONE);
        }

    }

    /**
     * Acts only when vid is the hooked id; the game view is shown again only if it still exists.
     */
    private void switchToGame(String vid) {
        if (drawViewHookId.equals(vid)) {
            drawViewHookId = "";
            videoDaLayer.setVisibility(View.GONE);
            VideoView videoView = videoGameMap.get(vid);
            if (videoView != null) videoView.setVisibility(View.VISIBLE);
        }
    }

    public void bindDrawAd(View view, String vid) {
        LogHelper.log("[da] bindDrawAd " + vid);
        videoDaLayer.removeAllViews();
        // The ad view takes this frame's current width and height, which are 0 before layout.
        videoDaLayer.addView(view, new RelativeLayout.LayoutParams(getWidth(), getHeight()));

        switchToDraw(vid);
    }

    /**
     * vid is only logged; whichever id is hooked is the one released.
     */
    public void releaseDrawAd(String vid) {
        LogHelper.log("[da] closeAdView " + vid);
        videoDaLayer.removeAllViews();
        // The video that the ad stood in for shows again.
        switchToGame(drawViewHookId);
        videoDaLayer.setVisibility(View.GONE);
        drawViewHookId = "";
    }
}
