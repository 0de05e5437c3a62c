/*
 * Gives VideoPageView one base type for all its layers: a RelativeLayout whose play, pause,
 * resume, data and mute operations each subclass implements, with constructors that pass straight
 * through.
 */
package com.sf.flat.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class VideoView extends RelativeLayout {

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context) {
        super(context);
    }


    abstract  public void play() ;
    abstract  public void pause() ;
    abstract  public void resume() ;
    abstract  public void intVideoData(String key, String value) ;
    abstract   public void setMute(boolean mute) ;
}
