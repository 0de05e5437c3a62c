package com.sf.flat.da.callback;

/**
 * The outcome of one preload or play, as the delegates report it.
 */
public interface IDaCallback {
    void onLoadSuccess();

    void onLoadFail(String msg);

    void onClose(int code, String msg);

    void onClick();

    void onStartPlay();

    void onLoadNativeBaDataSuccess(String json);
}
