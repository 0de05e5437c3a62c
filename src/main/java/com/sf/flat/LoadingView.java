/*
 * Full-screen start-up view with a horizontal bar and a tip line near the bottom; trailing dots on
 * the tip keep animating from the main looper until timeCancel stops them. updateProgress clamps
 * the value into 0..100, moves the bar and rewrites the tip, and for every type other than 3 it
 * also records the value in appPercent.
 */
package com.sf.flat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The start-up screen: a progress bar with a tip under it. Types 0 to 2 move the start-up bar;
 * type 3 shows the download of a new H5 home.
 */
public class LoadingView extends FrameLayout {
    /**
     * Last start-up percent; a type-3 update leaves it unchanged.
     */
    public int appPercent = 0;
    private final ProgressBar progressBar;
    private final TextView tipView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cycles through 0..3, the number of dots shown.
     */
    private int dots = 0;
    private String tip = "加载中";

    /**
     * Animates the dots after the tip every 500 ms until timeCancel.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // With dots 1, 2, 3, 0 the tip gets ".", "..", "...", then none again.
            dots = (dots + 1) % 4;
            tipView.setText(tip + "...".substring(0, dots));
            // Re-posts itself, so it runs until timeCancel removes it; the tip it reads is the one
            // updateProgress last set.
            handler.postDelayed(this, 500);
        }
    };

    public LoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x1e, 0x3a, 0x5f));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setGravity(Gravity.CENTER);
        box.addView(tipView);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(60, 0, 60, 120);
        addView(box, lp);
        // Starts the dot animation at once; the handler's pending posts keep this view referenced
        // until timeCancel.
        handler.post(ticker);
    }

    public void updateProgress(int schedule, int type) {
        // Clamps, e.g. -5 gives 0 and 130 gives 100.
        int percent = Math.max(0, Math.min(100, schedule));
        if (type == 3) {
            tip = "正在更新 " + percent + "%";
        } else {
            appPercent = percent;
            tip = "加载中 " + percent + "%";
        }
        progressBar.setProgress(percent);
        // Shown without dots until the next tick appends them.
        tipView.setText(tip);
    }

    public void timeCancel() {
        handler.removeCallbacks(ticker);
    }
}
