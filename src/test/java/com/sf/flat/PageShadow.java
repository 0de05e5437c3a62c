package com.sf.flat;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Records every script that the app sends to the page ("javascript:" loads), since no page runs
 * here, and every page that the web view loads.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static final List<String> loads = new ArrayList<>();
    static String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) scripts.add(url.substring("javascript:".length()));
        else loads.add(page = url);
    }
}
