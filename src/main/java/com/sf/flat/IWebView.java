package com.sf.flat;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * What the shell needs of a web view, whichever core draws it.
 */
public interface IWebView {
    void setVisibility(int visibility);

    Drawable getBackground();

    boolean isX5();

    void onPause();

    void onResume();

    void loadUrl(String url);

    /**
     * Loads url afresh.
     */
    void restart(String url);

    /**
     * The page's touches go to view as well; null stops it.
     */
    void setTouchBindView(View view);
}
