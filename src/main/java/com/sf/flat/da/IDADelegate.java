package com.sf.flat.da;

import android.content.Context;
import android.view.ViewGroup;

import com.sf.flat.MainActivity;
import com.sf.flat.da.callback.IDaCallback;

/**
 * One ad network, as DAManager drives it. params is the page's JSON text for the ad type.
 */
public interface IDADelegate {
    void init(Context context);

    boolean hasInited();

    void bindActivity(MainActivity activity, ViewGroup bannerContainer);

    void preload(int type, String codeId, IDaCallback preloadCB, String params);

    void play(int type, String codeId, IDaCallback playCB, String params, int pid);

    void closePlay();

    void closeDraw();

    void daShowBannerView(String rect);
}
