/*
 * Runs a hybrid app in one full-screen activity whose root frame stacks a video layer, a
 * see-through container for the web view, and a loading view on top. The first onResume checks
 * runtime permissions and then starts the X5 core; X5's init callback or a 10-second timer,
 * whichever comes first, picks an XWebView or a DWebView, which loads the home page while hidden.
 * Progress reaches the loading view through updateProcess, with a 20 ms ticker filling the gap.
 * When the page reports 100, the loading view is removed, unless a new home download holds it
 * until success, failure or a 20-second timeout. Gallery picks for image sharing start from RxBus
 * events and end in onActivityResult.
 */
package com.sf.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.col.pp.PPC;
import com.reyun.tracking.sdk.Tracking;
import com.sf.flat.da.DAManager;
import com.sf.flat.event.Events;
import com.sf.flat.social.social.core.SocialHandler;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.LogcatManager;
import com.sf.flat.support.utils.RxBus;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.sf.flat.video.VideoPageView;
import com.sf.script.EVHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements QbSdk.PreInitCallback {


    public final static String TAG = "MainActivity";
    private final static int SHARE_REQ = 1000;

    /**
     * Set to the newest instance in onCreate; safeExit and other callers reach the activity
     * through this static.
     */
    private static MainActivity mainActivity = null;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    private FrameLayout rootView = null;
    private FrameLayout webViewframeLayout = null;
    private LoadingView mLoadingView = null;

    public IWebView mWebView = null;
    public VideoPageView videoLayer = null;

    /**
     * One-shot gate between onViewInitFinished and the timeout posted in startLoadX5Core:
     * whichever clears it first chooses the web view kind, and the other then does nothing.
     */
    private boolean waitX5Init = true;
    /**
     * In seconds; multiplied by 1000 for the delay.
     */
    private int MAX_WAIT_X5_TIME = 10;
    /**
     * Passed as the type to the loading view: 0 before any page load, 1 once a web view starts
     * loading, 2 after onSecondLoadStart. Core progress always uses 0 and H5 downloads use 3.
     */
    private int loadingType = 0;
    /**
     * Makes only the first onResume run the permission check and startup; later resumes just
     * restore the UI and the web view.
     */
    private boolean webViewInited = false;
    /**
     * hasNewHome and isNeedWaiting are set when a home download starts and cleared by success,
     * failure or the 20-second timeout. isCanShowHome records that the first page reached 100
     * while a download held the loading view.
     */
    private boolean hasNewHome = false;
    public boolean isNeedWaiting = false;
    private boolean isCanShowHome = false;
    public boolean isMandatoryUpdate = false;
    public JSONArray retryUpdateInfo = null;
    private static boolean ryInited = false;

    public static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Guards the loading-view teardown, the fake progress ticker, the download flags and web view
     * restarts against each other.
     */
    private Object lock = new Object();

    private void updateXWebViewProgress(final int schedule) {
        updateProcess(schedule, 0);
    }

    /**
     * Does nothing once hideLogoView has nulled the loading view, so late progress reports are
     * dropped.
     */
    private void updateProcess(final int schedule, final int type) {
            if (mLoadingView != null)
                mLoadingView.updateProgress(schedule, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // Runs before the views are built; init subscribes to share events early so an event is
        // not missed.
        hideSystemUI();
        init();
        //umeng
        {
            MobclickAgent.setSessionContinueMillis(30 * 1000);
            PushAgent.getInstance(this).onAppStart();
        }

        // Children added later draw on top: the video layer is at the bottom, the web container
        // above it, and the loading view covers both until it is removed.
        rootView = new FrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // The video layer lies under the web view's container, seen through the page.
        videoLayer = new VideoPageView(this);
        rootView.addView(videoLayer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        webViewframeLayout = new FrameLayout(this);
        // setBackgroundColor creates the background drawable, so the getBackground() calls here
        // and in clearWebBg have an object whose alpha can change; an opaque color, so that it shows.
        webViewframeLayout.setBackgroundColor(0xff000000);
        webViewframeLayout.getBackground().setAlpha(0);
        rootView.addView(webViewframeLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        mLoadingView = new LoadingView(this);
        rootView.addView(mLoadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(rootView);
        // Shows 1 percent at once, because the real startup waits for the first onResume.
        updateXWebViewProgress(1);
    }


    /**
     * 初始化 热云统计（只执行一次）
     */
    private void tryInitRY() {
        // ryInited is static, so the tracker starts once per process, even if the activity is
        // created again.
        if (ryInited) return;
        ryInited = true;
        Tracking.initWithKeyAndChannelId(getApplication(), Utils.getString(this, "trackingKey"), Utils.getString(this, "channel"));
        Tracking.setDebugMode(false);
    }

    /**
     * When permissions are missing, startup continues in onRequestPermissionsResult rather than
     * here.
     */
    private void checkPermission() {
        if (shouldAskStoragePermission(this, PERMISSIONS_STORAGE)) {
            //须要申请权限
            requestStoragePermissions(this);
        } else {
            tryInitRY();
            startLoadX5Core();
        }
    }

    public static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Startup progress runs 10, then 20 (core ready), then 30 (view init reported), and the web
     * view's own ticker and page progress take it on from there.
     */
    private void startLoadX5Core() {
        LogHelper.e(TAG, "startLoadX5Core");
        PPC.init(this);
        if (Utils.isDebug()) {
            LogcatManager.getInstance().startLogcat();
        }
        updateXWebViewProgress(10);
        if (EVHelper.isSFOwnPhone()) {
            dloadWebView();
        } else {
            // If the core is not ready yet, X5 reports back through this activity's callbacks. The
            // timer falls back to DWebView only if no callback has cleared waitX5Init within 10
            // seconds.
            if (!QbSdk.isTbsCoreInited()) {
                LogHelper.e(TAG, "isTbsCoreInited");
                QbSdk.initX5Environment(getApplicationContext(), this);
                UIKit.postDelayed(MAX_WAIT_X5_TIME * 1000, () -> {
                    if (waitX5Init) {
                        waitX5Init = false;
                        LogHelper.e(TAG, "dloadWebView");
                        dloadWebView();
                    }

                });
            } else {
                xloadWebView();
            }
        }
    }

    /**
     * Page progress is forwarded with the current loadingType. At 100 on the first load (type 1),
     * a pending new home only sets isCanShowHome, leaving the download path to decide when to
     * hide. Otherwise the loading view goes: with type 2 after a restart, 100 hides it.
     */
    public void updateH5Loading(int schedule) {
        if (mLoadingView == null) return;
        updateProcess(schedule, loadingType);
        if (schedule == 100) {
            if (hasNewHome == true && loadingType == 1) {
                isCanShowHome = true;
            } else {
                hideLogoView();
            }
        }
    }


    /**
     * Type 3 tells the loading view this is download progress, not page progress.
     */
    public void downloadH5Progress(int schedule) {
        updateProcess(schedule, 3);
    }

    @Override
    public void onCoreInitFinished() {
        LogHelper.e(TAG, "onCoreInitFinished ");
        updateXWebViewProgress(20);
    }

    /**
     * Ignored if the 10-second fallback already fired. The choice is posted, so the web view is
     * built outside the callback.
     */
    @Override
    public void onViewInitFinished(boolean x5Ready) {
        LogHelper.e(TAG, "onViewInitFinished b" + x5Ready);
        if (waitX5Init) {
            waitX5Init = false;
            updateXWebViewProgress(30);
            UIKit.post(() -> {
                if (x5Ready) {
                    LogHelper.e(TAG, "onViewInitFinished xloadWebView");
                    xloadWebView();
                } else {
                    LogHelper.e(TAG, "onViewInitFinished dloadWebView");
                    dloadWebView();
                }
            });
        }
    }


    /**
     * Relaunches the app from its launcher intent with a REBOOT extra and ends the process.
     * getLaunchIntentForPackage can return null, in which case the NullPointerException is caught
     * and logged and nothing restarts.
     */
    public void forceUsedX5() {
        LogHelper.e(TAG, "forceUsedX5");
        UIKit.post(() -> {
            try {
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("REBOOT", "reboot");
                startActivity(intent);
                System.exit(0);
            } catch (Throwable e) {
                LogHelper.e(TAG, "Throwable forceUsedX5" + e.getMessage());
            }
        });
    }


    /**
     * Needs both views; the web view is revealed first. Nulling mLoadingView under the lock stops
     * fakeXWebViewProgress and turns later updateProcess calls into no-ops.
     */
    public void hideLogoView() {
        LogHelper.e(TAG, "hideLogoView");
        UIKit.post(() -> {
            synchronized (lock) {
                if (mLoadingView == null || mWebView == null) return;
                mWebView.setVisibility(View.VISIBLE);
                mLoadingView.timeCancel();
                rootView.removeView(mLoadingView);
                mLoadingView = null;
            }
        });
    }


    /**
     * The retry button runs toJs in the page, so the script decides what to reload; nothing is
     * shown if the activity is finishing.
     */
    public void onLoadErr(final String toJs, final String msg) {

        UIKit.post(() -> {
            if (!isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage("当前网络不可用，请确认是否连接了可用的Wifi或移动网络，再点击重试~~");
                dialog.setPositiveButton("重试", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    JavaScriptSupport.get().doJavaScript(toJs);
                });
                dialog.show();
            }
        });
    }

    /**
     * The null guard makes a second call from the other startup path return at once, so only one
     * web view is ever added.
     */
    public void dloadWebView() {
        if (mWebView != null) return;
        try {
            DWebView nWebView = new DWebView(this);
            mWebView = nWebView;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            nWebView.setLayoutParams(layoutParams);
            webViewframeLayout.addView(nWebView);
            // Kept invisible until hideLogoView, so the loading view is not replaced by a
            // half-drawn page.
            nWebView.setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote debugging needs a debug build and the webDebug extra on the launch
                // intent.
                if (Utils.isDebug() && getIntent().getBooleanExtra("webDebug", false)) {
                    DWebView.setWebContentsDebuggingEnabled(true);
                }
            }
            // In debug builds the forceUrl extra replaces the home page; release builds always
            // take the home path.
            String url = Utils.isDebug() ? getIntent().getStringExtra("forceUrl") : null;
            String path = null;
            if (url == null) {
                path = XGPathHelper.getHomePath("file:///android_asset/app/index.html", true);
            } else {
                path = url;
            }
            nWebView.loadUrl(path);
            // A transparent page background lets the video layer underneath show through.
            nWebView.setBackgroundColor(0);
            nWebView.onResume();
            nWebView.setFocusable(true);
            fakeXWebViewProgress();
            // Marks the first page load for updateH5Loading and the loading view.
            loadingType = 1;

        } catch (Throwable e) {
            LogHelper.e(TAG, "dloadWebView" + e.getMessage());
        }
    }

    public void xloadWebView() {
        if (mWebView != null) return;
        try {
            XWebView nWebView = new XWebView(this);
            // Assigned before the rest of the setup, so a failure after this line leaves mWebView
            // set.
            mWebView = nWebView;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            nWebView.setLayoutParams(layoutParams);
            webViewframeLayout.addView(nWebView);
            nWebView.setVisibility(View.INVISIBLE);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Utils.isDebug() && getIntent().getBooleanExtra("webDebug", false)) {
                    XWebView.setWebContentsDebuggingEnabled(true);
                }
            }
            String url = Utils.isDebug() ? getIntent().getStringExtra("forceUrl") : null;
            String path = null;
            if (url == null) {
                path = XGPathHelper.getHomePath("file:///android_asset/app/index.html", true);
            } else {
                path = url;
            }
            nWebView.loadUrl(path);
            nWebView.setBackgroundColor(0);
            nWebView.onResume();
            nWebView.setFocusable(true);
            fakeXWebViewProgress();
            loadingType = 1;
        } catch (Throwable e) {
            // Falls back to DWebView; because of its null guard, one is built only if the XWebView
            // constructor itself threw before mWebView was set.
            dloadWebView();
            LogHelper.e(TAG, "xloadWebView" + e.getMessage());
        }
    }


    /**
     * Returns "OK" as soon as the work is queued on the UI thread, not when it is done; "Fail"
     * only when no video layer exists. Commands match case-insensitively, and unknown commands are
     * ignored but still answer "OK".
     */
    public String exeVideoCmd(final String cmd, final String info) {
        if (videoLayer == null) return "Fail";
        runOnUiThread(() -> {
            if (cmd.equalsIgnoreCase("cmd.video.create")) {
                videoLayer.createVideo(info);
            } else if (cmd.equalsIgnoreCase("cmd.video.destory")) {
                videoLayer.destoryVideo(info);
            } else if (cmd.equalsIgnoreCase("cmd.video.setData")) {
                String[] splits = info.split(",");
                if (splits.length >= 3) {
                    videoLayer.setData(splits[0], splits[1], splits[2]);
                } else {
                    // With fewer than three comma-separated parts, the third argument is null.
                    // split drops trailing empty parts, so "0,," (no URL, no cover) leaves only
                    // the id: the URL is then empty, which stops that video.
                    videoLayer.setData(splits[0], splits.length > 1 ? splits[1] : "", null);
                }
            } else if (cmd.equalsIgnoreCase("cmd.video.play")) {
                videoLayer.play(info);
            } else if (cmd.equalsIgnoreCase("cmd.video.pause")) {
                videoLayer.pauseAll();
            } else if (cmd.equalsIgnoreCase("cmd.video.resume")) {
                videoLayer.resume(info);
            } else if (cmd.equalsIgnoreCase("cmd.video.setY")) {
                String[] splits = info.split(",");
                // Info with fewer than two comma-separated parts is ignored.
                if (splits.length >= 2)
                    videoLayer.setPos(splits[0], splits[1]);
            } else if (cmd.equalsIgnoreCase("enMusic")) {
                // Any info ending in "false" mutes, so "false" mutes and "true" or anything else
                // unmutes.
                videoLayer.setMute(info.endsWith("false"));
            }
        });
        return "OK";
    }


    public void clearWebBg(int mode) {
        // Mode 1 makes both backgrounds fully transparent (alpha 0); any other mode makes them
        // opaque (alpha 255).
        int alpha = mode == 1 ? 0x00 : 0xff;
        if (webViewframeLayout != null && webViewframeLayout.getBackground() != null) {
            webViewframeLayout.getBackground().setAlpha(alpha);
        }
        if (mWebView != null && mWebView.getBackground() != null) {
            mWebView.getBackground().setAlpha(alpha);
        }
    }

    /**
     * Every 20 ms, asks for the loading view's appPercent plus one, and stops once appPercent
     * reaches 100 or the loading view is gone. From 10, the 90 steps take about 1.8 s plus
     * scheduling delay.
     */
    private void fakeXWebViewProgress() {
        UIKit.postDelayed(20, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (mLoadingView != null) {
                        updateXWebViewProgress(mLoadingView.appPercent + 1);
                        if (mLoadingView.appPercent < 100)
                            fakeXWebViewProgress();
                    }
                }
            }
        });
    }

    public boolean isX5() {
        if (mWebView != null) {
            return mWebView.isX5();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
        MobclickAgent.onPause(this);
    }

    /**
     * Static, so callers need no instance; it finishes the activity held in mainActivity and then
     * sets the X5 status to 0.
     */
    public static void safeExit() {
        UIKit.post(() -> {
            getMainActivity().finish();
            XFramework.setX5Status(0);
        });
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Below KitKat a single raw flag is set; from KitKat, immersive sticky hides the status
        // and navigation bars and lets them come back only briefly on a swipe.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // 刘海屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Lets content lay out under a display cutout along the short edges.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
    }


    public boolean hasNewHome() {
        return hasNewHome;
    }

    /**
     * Marks a new home as pending. A mandatory update has no timeout, so the loading view stays
     * until the download succeeds or fails.
     */
    public void onStartDownloadHome() {
        LogHelper.e(TAG, "onStartDownloadHome");
        hasNewHome = true;
        isNeedWaiting = true;
        if (isMandatoryUpdate) return;
        // After 20 s, a download still pending is given up. If the page already reached 100, the
        // view is hidden now; if not, the later 100 hides it, because hasNewHome is false by then.
        UIKit.postDelayed(20000, () -> {
            synchronized (lock) {
                if (isNeedWaiting == true) {
                    isNeedWaiting = false;
                    hasNewHome = false;
                    if (isCanShowHome) {
                        LogHelper.e(TAG, "time out 20");
                        hideLogoView();
                    }
                }
            }
        });
    }

    public void onHomeDownloadSuccess() {
        LogHelper.e(TAG, "onHomeDownloadSuccess");
        synchronized (lock) {
            // Clearing the flag under the lock makes the 20-second timer do nothing.
            isNeedWaiting = false;
        }
        // Restarts the web view on the home path only while the loading view is up, then sets
        // loadingType 2, so the next 100 from the page hides the loading view.
        UIKit.post(() -> {
            if (mLoadingView != null) {
                restartCommon();
            }
            onSecondLoadStart();
        });
    }

    public void onHomeDownloadFail() {
        LogHelper.e(TAG, "onHomeDownloadFail");
        synchronized (lock) {
            // A mandatory update cannot skip the new home, so the retry dialog sends
            // retryUpdateInfo back to the update call. Otherwise it acts as the timeout does.
            if (isMandatoryUpdate) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle("提示");
                dialog.setMessage("当前网络不可用，请确认是否连接了可用的Wifi或移动网络，再点击重试~~");
                dialog.setPositiveButton("重试", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    try {
                        JavaScriptSupport.get().update(retryUpdateInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                dialog.show();
            } else {
                isNeedWaiting = false;
                hasNewHome = false;
                if (isCanShowHome) {
                    hideLogoView();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.e(TAG, "onResume webViewInited" + webViewInited);
        // Startup is done here rather than in onCreate, so a permission request runs with the
        // activity in the foreground.
        if (!webViewInited) {
            webViewInited = true;
            checkPermission();
            DAManager.getInstance().bindActivity(this);
        } else {
            // The system bars can come back while the app is paused, so they are hidden again on
            // each later resume.
            hideSystemUI();
            if (mWebView != null) {
                mWebView.onResume();
            }
            // After a social login or share, if no result has arrived 200 ms after resume, the
            // stored JavaScript callback gets {"r":"fail"}, and isSocialCB stops a second report.
            if (Utils.isSocial) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!Utils.isSocialCB && Utils.getCalback() != null) {
                            Utils.isSocialCB = true;
                            Utils.isSocial = false;
                            LogHelper.log("qq onResume");
                            JavaScriptSupport.get().doJavaScript(Utils.getCalback(), "{\"r\":\"fail\"}");
                        }
                    }
                }, 200);
            }
        }
        MobclickAgent.onResume(this);
    }

    public void loadURLCommon(String url) {
        if (mWebView != null)
            mWebView.loadUrl(url);
    }

    /**
     * Holds the lock so a restart cannot interleave with hideLogoView or the progress ticker.
     */
    public void restartCommon() {
        LogHelper.e("", "restartCommon");
        synchronized (lock) {
            if (mWebView != null) {
                mWebView.restart(XGPathHelper.getHomePath("file:///android_asset/app/index.html", true));
            }
        }
    }

    public void onSecondLoadStart() {
        loadingType = 2;
    }

    /**
     * Only API 23 and above (above LOLLIPOP_MR1) have runtime permissions; older versions, and any
     * exception, return false, so startup goes ahead without asking.
     */
    public static boolean shouldAskStoragePermission(Activity activity, String[] permissions) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                ArrayList<String> permissionNotGranted = new ArrayList<>();
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionNotGranted.add(permission);
                    }
                }
                // True when one or more of the given permissions is not granted.
                if (permissionNotGranted.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            LogHelper.e(TAG, "shouldAskStoragePermission  e" + e.getMessage());
        }
        return false;
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult matches to resume startup.
     */
    public static void requestStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues whether or not the user granted the permissions; only the request code
        // is checked.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            tryInitRY();
            startLoadX5Core();
        }
    }

    /**
     * 启动相册
     */
    public void lauchGallery() {
        // The SHARE_REQ request code lets onActivityResult tell the result of this pick from
        // social results.
        Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
        innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(innerIntent, SHARE_REQ);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked image goes to the share type of the stored event: type 1 to wxShareImageImpl
        // and type 2 to wxShareImageTimeLine; any other type does nothing.
        if (resultCode == RESULT_OK) {//相册选取
            if (requestCode == SHARE_REQ) {
                if (data != null) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        if (event != null && bm != null) {
                            if (event.type == 1) {
                                JavaScriptSupport.get().getSocialJSDelegate().wxShareImageImpl(bm, event.callback);
                            } else if (event.type == 2) {
                                JavaScriptSupport.get().getSocialJSDelegate().wxShareImageTimeLine(bm, event.callback);
                            }
                        }
                    } catch (Throwable e) {
                        // The image can't be read: the page's callback hears that the share failed.
                        if (event != null) JavaScriptSupport.get().doJavaScript(event.callback, SocialHandler.RES_FAIL);
                    }
                }
            }
        }
        // Every result, including canceled ones and gallery picks, also reaches SocialHandler.
        SocialHandler.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Lets SocialHandler read results that come back as a new intent to this activity.
        SocialHandler.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * The latest share request, kept until the next event replaces it; onActivityResult reads its
     * type and callback.
     */
    private Events.WXShareEvent event = null;
    private Disposable shareEvents = null;

    private void init() {
        // Observed on the main thread, so event is written and the gallery opened on the UI
        // thread. The stored event supplies the share type and callback in onActivityResult.
        // onDestroy disposes the subscription, so only a live activity opens the gallery.
        shareEvents = RxBus.getInstance().toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> {
                    if (e instanceof Events.WXShareEvent) {
                        event = (Events.WXShareEvent) e;
                        lauchGallery();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shareEvents was set by init in onCreate, so it is not null here.
        shareEvents.dispose();
        LogcatManager.getInstance().stopLogcat();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //横屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogHelper.log("onConfigurationChanged land");
        }
        //竖屏
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogHelper.log("onConfigurationChanged port");
        }
    }

    public void updateOrientation(int ori) {
        // Asks for a change only when the wanted orientation differs from the current one; any
        // value other than landscape, even an undefined one, requests portrait.
        if (ori != getResources().getConfiguration().orientation) {
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
