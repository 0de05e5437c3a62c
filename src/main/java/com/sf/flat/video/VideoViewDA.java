/*
 * Fills the ad slot of VideoPageView: play and resume point the main web view's touch binding at
 * this layer, pause clears it, and data and mute calls are ignored.
 */
package com.sf.flat.video;

import com.sf.flat.MainActivity;

public class VideoViewDA extends VideoView {
    private MainActivity mainActivity;
    public VideoViewDA(MainActivity act) {

        super(act);

        this.mainActivity = act;
    }

    @Override
    public void play() {
        mainActivity.mWebView.setTouchBindView(this);
    }

    @Override
    public void resume() {
        mainActivity.mWebView.setTouchBindView(this);
    }

    @Override
    public void pause() {
        mainActivity.mWebView.setTouchBindView(null);
    }

    @Override
    public void intVideoData(String key, String value) {

    }

    @Override
    public void setMute(boolean mute) {

    }
}
