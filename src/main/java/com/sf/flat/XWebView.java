/*
 * The X5-core counterpart of DWebView: the same setup through DWebView.setup, the same restart and
 * touch forwarding, and isX5 true, so the shell can use either core behind IWebView.
 */
package com.sf.flat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

/**
 * The X5 core's web view, set up as DWebView is.
 */
public class XWebView extends WebView implements IWebView {
    private View touchBindView;

    public XWebView(Context context) {
        super(context);
        DWebView.setup(this);
    }

    @Override
    public boolean isX5() {
        return true;
    }

    @Override
    public void restart(String url) {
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
        // As in DWebView, the bound view sees the touch first and this view's handling sets the
        // result.
        if (touchBindView != null) touchBindView.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
