/*
 * Shows a remote video inside an inflated layout, playing it through a local caching proxy and
 * keeping a cover image up until the first frame renders. The static curVUrl marks which URL is
 * current: play and resume set it, and the prepared and completion listeners pause or loop each
 * instance by comparing their own videoUrl with it. onMeasure records the container size, which
 * both the video-size listener and the cover loader use to fit content by aspect ratio. Cover
 * bitmaps are written under a name from Md5FileNameGenerator, so later loads read the local file.
 * onDestroy stops playback and unregisters the cache listener.
 */
package com.sf.flat.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sf.flat.XApp;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.XFramework;
import com.sf.flat.video.videocache.CacheListener;
import com.sf.flat.video.videocache.HttpProxyCacheServer;
import com.sf.flat.video.videocache.StorageUtils;
import com.sf.flat.video.videocache.file.Md5FileNameGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class VideoViewGame extends VideoView implements  CacheListener{
    /**
     * Set by intVideoData; when null or empty, play, pause and resume do nothing.
     */
    public String videoUrl;
    public String coverUrl;
    /**
     * Shared by every instance: the URL last started by play or resume, which decides which
     * instance keeps playing or looping.
     */
    public static String curVUrl;
    private Context mContext;
    public VideoexView videoView;
    public ImageView coverView;
    /**
     * Container size from the last onMeasure; zero before the first measure pass.
     */
    private int showWidth;
    private int showHeight;

    public VideoViewGame(Context context) {
        super(context);
        init(context);
    }

    public VideoViewGame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoViewGame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        videoUrl = null;
        LayoutInflater.from(context).inflate(com.sf.fkyx.R.layout.video_layout, this);
        videoView = findViewById(com.sf.fkyx.R.id.video);
        coverView = findViewById(com.sf.fkyx.R.id.cover);
        MediaController mediaController = new MediaController(context);
        // The controller is attached but hidden, so no playback controls appear.
        mediaController.setVisibility(INVISIBLE);
        videoView.setMediaController(mediaController);

        videoView.setOnCompletionListener(mp -> {
            //重复播放
            if(curVUrl != null){
                if(videoUrl.equals(curVUrl)){
                    videoView.seekTo(0);
                    videoView.start();
                }
                else{
                    pause();
                }
            }

        });

        videoView.setOnPreparedListener(mp -> {
            mp.setVolume(getVolume(), getVolume());
            // Pauses any prepared video that is not the current one, so the start in intVideoData
            // leaves it loaded but paused unless play or resume already made it current.
            if(curVUrl == null || !videoUrl.equals(curVUrl)) {
                videoView.pause();
            }

            //动态计算宽高
            mp.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                if (videoWidth > 0 && videoHeight > 0) {
                    // Ratio is height over width. A 1280x720 video gives 0.5625, so in a 1080-wide
                    // view it gets 1080x607. A 720x1280 video gives about 1.78; in a 1080x1500
                    // view (ratio about 1.39) it gets 843x1500. Before the first measure showWidth
                    // is 0, so ww and hh end up 0 and VideoexView falls back to a square.
                    float videoRatio = (float) videoHeight / videoWidth;
                    int ww = showWidth;
                    int hh = showHeight;
                    float showRatio = (float) showHeight / showWidth;
                    if(videoRatio <= 1){//宽>高按宽度填充,
                        ww = showWidth;
                        hh = (int)(ww * videoRatio);
                    }
                    else if(videoRatio > showRatio){
                        //高>宽，按高度填充
                        hh = showHeight;
                        ww = (int)(hh/videoRatio);
                    }

                    // setMeasure only stores the size; requestLayout makes VideoexView.onMeasure
                    // apply it.
                    videoView.setMeasure(ww, hh);
                    videoView.requestLayout();
                }
            });

            mp.setOnInfoListener((mediaPlayer, what, extra) -> {
                // Hides the cover once the first video frame is drawn; returning true marks that
                // info event handled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                    coverView.setVisibility(GONE);
                    return  true;
                }
                else {
                    return  false;
                }
            });


        });


        videoView.setOnErrorListener((mp, what, extra) -> {
            // Logs and stops playback on any error; returning true marks the error as handled.
            LogHelper.log("videosView onError: what="+what+" , extra="+extra);
            if (videoView != null) {
                videoView.stopPlayback();
            }

            return true;

        });


    }

    @Override
    public void intVideoData(String video, String cover){
        // Loads the cover first, then plays the video through the proxy URL; an empty or null URL
        // only stops playback.
        videoUrl = video;
        coverUrl = cover;
        loadCover(coverUrl);
        if(videoUrl != null && !videoUrl.isEmpty()) {
            //下面设置的是从网络播放
            HttpProxyCacheServer proxy = XApp.getProxy(mContext);
            // Registered per URL so onCacheAvailable receives progress for this video; onDestroy
            // removes it.
            proxy.registerCacheListener(this, videoUrl);
            //使用缓存
            String playUrl = proxy.getProxyUrl(videoUrl);
            videoView.setVideoPath(playUrl);
            videoView.seekTo(0);
            videoView.start();
        }
        else{
            videoView.stopPlayback();
        }

    }

    @Override
    public void play(){
        // Also makes this URL current, so this instance loops on completion and others pause.
        if(videoUrl != null && !videoUrl.isEmpty()){
            videoView.start();
            curVUrl = videoUrl;
        }
    }

    @Override
    public void pause(){
        // Leaves curVUrl unchanged, so this instance can still loop later.
        if(videoUrl != null && !videoUrl.isEmpty()){
            videoView.pause();
        }
    }

    @Override
    public void resume(){
        if(videoUrl != null && !videoUrl.isEmpty()) {
            videoView.start();
            curVUrl = videoUrl;
        }
    }


    @Override
    public void setMute(boolean mute){
        if(mute){
            // Mute changes only the live player's volume; a newly prepared video takes its volume
            // from getVolume.
            setVolume(0, videoView);
        }
        else{
            setVolume(1, videoView);
        }
    }

    private float getVolume(){
// 读取本地SharedPreferences的方法。
        SharedPreferences sharedPreferences = XFramework.getApplicationContext().getSharedPreferences("JSlocalStorage", Context.MODE_PRIVATE);
        String mute = sharedPreferences.getString("enMusic", "true");
        //是否开启声音
        if(mute.equals("false")){
           return 0;
        }
        else{
            return 1;
        }

    }

    private void setVolume(float volume, Object o){
        try {
            // Reaches the private mMediaPlayer field of the platform VideoView by reflection; o
            // must be such a view. Any failure, including a player that is still null, is caught
            // and printed, leaving the volume unchanged.
            Class<?> cls = Class.forName("android.widget.VideoView");
            Field field = cls.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            MediaPlayer mMediaPlayer = (MediaPlayer)field.get(o);
            mMediaPlayer.setVolume(volume, volume);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

     public void onDestroy(){
         LogHelper.log("video onDestroy: "+videoUrl);
         // Call when the view is discarded so the proxy stops notifying this instance.
         videoView.stopPlayback();
         HttpProxyCacheServer proxy = XApp.getProxy(mContext);
         proxy.unregisterCacheListener(this);

     }
    private boolean checkCachedState() {
        // Asks the proxy whether videoUrl is already fully cached.
        return XApp.getProxy(mContext).isCached(videoUrl);
    }

    //显示封面
    private void loadCover(String coverUrl) {
        // Black background shows while the image is still loading.
        coverView.setBackgroundColor(Color.BLACK);
        if (coverUrl == null || coverUrl.isEmpty()) {
            coverView.setVisibility(GONE);
        } else {
            coverView.setVisibility(VISIBLE);
            // Prefers a previously saved local copy over the remote URL.
            String cover = getCoverFile();
            LogHelper.log("video loadCover: "+cover);
            Glide.with(mContext)
                    .load(cover)
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its normal failure
                            // handling.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(final Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            //按比例缩放
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            int ww = bitmapWidth;
                            int hh = bitmapHeight;
                            if(bitmapWidth > 0 && bitmapHeight > 0){
                                // Same fitting as for the video, plus a branch that fills the
                                // whole view. An 800x600 image gives ratio 0.75, so in a 1080-wide
                                // view it becomes 1080x810. A zero-sized bitmap keeps its own
                                // size.
                                float imgRatio = (float) bitmapHeight / bitmapWidth ;
                                float showRatio = (float)showHeight / showWidth;
                                if(imgRatio <= 1){//宽>高按宽度填充,高度留边
                                    ww = showWidth;
                                    hh = (int)(showWidth * imgRatio);
                                }
                                else if(imgRatio > showRatio){
                                    //高>宽，按高度填充,左右留边
                                    hh = showHeight;
                                    ww = (int)(hh/imgRatio);

                                }
                                else{
                                    hh = showHeight;
                                    ww = showWidth;
                                }
                            }

                            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ww,  hh);
                            coverView.setLayoutParams(rlp);
                            coverView.setScaleType(ImageView.ScaleType.FIT_XY);

                            //保存到本地
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    saveBitmap(bitmap);
                                }
                            };
                            thread.start();
                            return false;
                        }
                    })
                    .into(coverView);

        }

    }




    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        //有回调，可以做相关操作

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes whatever their mode.
        showWidth = MeasureSpec.getSize(widthMeasureSpec);
        showHeight = MeasureSpec.getSize(heightMeasureSpec);

    }

    /**
     * Platform VideoView whose measured size can be forced through setMeasure.
     */
    public static class VideoexView extends android.widget.VideoView{
        private int _width;
        private int _height;
        public VideoexView(Context context) {
            super(context);
        }

        public VideoexView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoexView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public void setMeasure(int width, int height){
            _width = width;
            _height = height;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (_width > 0 && _height > 0) {
                // Uses the stored size once both parts are positive, otherwise a square as wide as
                // the available width.
                setMeasuredDimension(_width, _height);
            } else {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, width);
            }
        }

    }

    //获取封面地址
    public String getCoverFile() {
        // Returns the saved cover's absolute path if that file exists, otherwise coverUrl itself,
        // so Glide loads either from disk or from the network.
        File cacheDir = StorageUtils.getCoverDirectory(mContext);
        Md5FileNameGenerator gene = new Md5FileNameGenerator();
        String fileName = gene.generate(coverUrl);
        File coverfile = new File(cacheDir, fileName);
        if(coverfile.exists()){
            return coverfile.getAbsolutePath();
        }
        else{
            return coverUrl;
        }
    }

    public void saveBitmap(Bitmap bitmap){
        // Uses the same directory and file name as getCoverFile, so a saved bitmap is found on the
        // next load.
        File cacheDir = StorageUtils.getCoverDirectory(mContext);
        Md5FileNameGenerator gene = new Md5FileNameGenerator();
        String extendName = gene.getExtension(coverUrl);
        String fileName = gene.generate(coverUrl);
        try {
            File f = new File(cacheDir, fileName);
            // A file that already exists is never overwritten, so the first saved version stays.
            if(!f.exists()) {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                f.createNewFile();
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(f);
                    // JPEG only when the URL's extension is jpg in any case; everything else is
                    // stored as PNG.
                    if(extendName.equalsIgnoreCase("jpg")){
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    }
                    else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    }
                    fOut.flush();
                    fOut.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.log("saveBitmap: IOException->"+e.getMessage());
        }

    }


}
