/*
 * The platform WebView behind IWebView: the constructor runs the shared setup, which XWebView also
 * uses, and each touch is handed to a bound view before this view handles it.
 */
package com.sf.flat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The system web view.
 */
public class DWebView extends WebView implements IWebView {
    /**
     * The global name under which the page sees JavaScriptSupport's shared instance, so page
     * script calls SFJSBridge.exec(...) and the like.
     */
    public static final String BRIDGE_NAME = "SFJSBridge";
    /**
     * Set through setTouchBindView; while null, touches stay with this view alone.
     */
    private View touchBindView;

    public DWebView(Context context) {
        super(context);
        setup(this);
    }

    /**
     * JavaScript, DOM storage and file access on, the bridge added, and a main-frame load error
     * reported to MainActivity with a retry script that reloads the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void setup(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Every web view set up here gets the same bridge object, so the state held in its
        // delegates is shared between views.
        webView.addJavascriptInterface(JavaScriptSupport.get(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself triggers the retry; a failing subresource or
                // frame is ignored. The first argument is the script the retry runs.
                if (request.isForMainFrame()) {
                    MainActivity.getMainActivity().onLoadErr("location.reload()", "" + error.getDescription());
                }
            }
        });
    }

    @Override
    public boolean isX5() {
        return false;
    }

    @Override
    public void restart(String url) {
        // Stopping first keeps a pending load from landing over the new one, and clearing history
        // keeps back navigation from returning to the old page.
        stopLoading();
        clearHistory();
        loadUrl(url);
    }

    @Override
    public void setTouchBindView(View view) {
        touchBindView = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The bound view sees the event first; its result is ignored, and this view's own handling
        // decides the return value.
        if (touchBindView != null) touchBindView.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
