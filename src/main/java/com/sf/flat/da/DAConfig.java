/*
 * Holds the plain int codes shared by the ad delegates: SDK ids, ad-format types that the
 * delegates' preload and play switch on, and ad event types passed to DAManager.onEvent, plus
 * screen-size fields that stay mutable statics with defaults.
 */
package com.sf.flat.da;

public class DAConfig {
    /**
     * SDK ids are compared as plain ints and are not contiguous (there is no 7, 9, 10 or 11), so
     * they cannot be treated as a range.
     */
    public static final int CSJSDK = 1;//穿山甲
    public static final int YMSDK = 2;//有米
    public static final int DAViewSDK = 3;
    public static final int TencentSDK = 4;//腾讯
    public static final int UnitySDK = 6;//Unity广告
    public static final int BaiduSDK = 5;//百度
    public static final int MintegralSDK = 8;//Mintegral
    public static final int SigmobSDK = 12;//sigmob
    public static final int KuaishouSDK = 13;//快手

    /**
     * Defaults of 360x640 dp and 1080x1920 px match a density of 3 (360 × 3 = 1080); these fields
     * are not final, so any code can overwrite them.
     */
    public static int screenWidthDp = 360;
    public static int screenHighDp = 640;
    public static int screenWidth = 1080;
    public static int screenHigh = 1920;

    /**
     * DAKuaiShouDelegate handles only types 5, 6, 7, 8 and 9; preload answers any other type with
     * onLoadFail("not support") and play with onClose(8, "not support").
     */
    public static final int DaNativeBanner = 1;//原生banner
    public static final int DaTypeBanner = 2;//banner
    public static final int DaTypeInteraction = 3;//插屏
    public static final int DaTypeSplash = 4;//开屏
    public static final int DaTypeRewardVideo = 5;//激励视频
    public static final int DaTypeFullVideo = 6;//全屏视频
    public static final int DaTypeDrawFeedVideo = 7;//信息流视频
    public static final int DaTypeRewardVideoLandscape = 8;//激励视频-横屏
    public static final int DaTypeFullVideoLandscape = 9;//全屏视频-横屏
    public static final int DaTypeNativeExpress = 10;//Native模版广告

    //广告事件
    public static final int EVT_TYPE_CLICK = 1;//点击
    public static final int EVT_TYPE_CLICK_DISLIKE = 2;//点×
    public static final int EVT_TYPE_DOWNLOAD = 3;//下载
    public static final int EVT_TYPE_DOWNLOADED = 4;//下载完成
    public static final int EVT_TYPE_INSTALL = 5;//安装
    public static final int EVT_TYPE_INSTALLED = 6;//安装成功
    public static final int EVT_TYPE_DOWNLOAD_FAILED = 7;//下载失败
}
