/*
 * Turns the page's da.* commands into DAManager calls: onDA reads the SDK id and the command's
 * fields by position, and returns false only for a command it doesn't know. Preload and play get a
 * PageCallback, which turns each ad outcome into a JSON message for the page function named in the
 * array. The work itself runs later on DAManager's looper, so true means the command was accepted,
 * not that an ad loaded.
 */
package com.sf.flat.sj;

import com.sf.flat.JavaScriptSupport;
import com.sf.flat.da.DAConfig;
import com.sf.flat.da.DAManager;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's da.* commands. Arrays: preload [sdkId, type, codeId, callbackFn, params], play
 * [sdkId, type, codeId, callbackFn, params, pid], closePlay [sdkId], closeDraw [sdkId],
 * showBanner [sdkId, rect]; params and rect are JSON objects (or their text).
 */
public class DAJSDelegate {
    public static final String TAG = "DAJSDelegate";

    private static final String CmdPreload = "da.preload";
    private static final String CmdPlay = "da.play";
    private static final String CmdClosePlay = "da.closePlay";
    private static final String CmdCloseDraw = "da.closeDraw";
    private static final String CmdShowBanner = "da.showBanner";

    /**
     * The SDK ids this app serves, e.g. [1,13].
     */
    public static String getList() {
        // Built from DAConfig's constants, CSJ first, then Kuaishou.
        return new JSONArray().put(DAConfig.CSJSDK).put(DAConfig.KuaishouSDK).toString();
    }

    public boolean onDA(String cmd, JSONArray arr) throws JSONException {
        DAManager manager = DAManager.getInstance();
        // Every command needs the SDK id first; a missing or non-numeric one throws JSONException,
        // which JavaScriptSupport.exec turns into false.
        int sdkId = arr.getInt(0);
        if (cmd.equals(CmdPreload)) {
            // getInt and getString make type, codeId and the callback name required; optString
            // gives params as an empty string when absent.
            manager.preload(sdkId, arr.getInt(1), arr.getString(2), new PageCallback(arr.getString(3)), arr.optString(4));
        } else if (cmd.equals(CmdPlay)) {
            // optInt gives pid 0 when it is left out.
            manager.play(sdkId, arr.getInt(1), arr.getString(2), new PageCallback(arr.getString(3)), arr.optString(4), arr.optInt(5));
        } else if (cmd.equals(CmdClosePlay)) {
            manager.closePlay(sdkId);
        } else if (cmd.equals(CmdCloseDraw)) {
            manager.closeDraw(sdkId);
        } else if (cmd.equals(CmdShowBanner)) {
            // Here rect sits at index 1, not after a type and codeId as in preload and play.
            manager.showBanner(sdkId, arr.optString(1));
        } else {
            return false;
        }
        // True once the call is queued; the ad's outcome reaches the page later through the
        // callback.
        return true;
    }

    /**
     * Sends each result to the page's function fn as JSON text: {"evt":"load"},
     * {"evt":"loadFail","msg":..}, {"evt":"close","code":..,"msg":..}, {"evt":"click"},
     * {"evt":"start"}, {"evt":"data","data":"<the native banner's JSON text>"}.
     */
    private static class PageCallback implements IDaCallback {
        /**
         * Name of the page function; each callback invocation calls it once.
         */
        private final String fn;

        PageCallback(String fn) {
            this.fn = fn;
        }

        /**
         * Takes alternating keys and values, e.g. send("evt", "close", "code", 2, "msg", "x")
         * builds an object with evt close, code 2 and msg x.
         */
        private void send(Object... keyValues) {
            try {
                JSONObject json = new JSONObject();
                for (int i = 0; i < keyValues.length; i += 2) {
                    json.put((String) keyValues[i], keyValues[i + 1]);
                }
                // Sent as text, so the page parses it.
                JavaScriptSupport.get().doJavaScript(fn, json.toString());
            } catch (JSONException e) {
                // put throws for a null key or a non-finite number; the message is then dropped
                // and only logged.
                LogHelper.e(TAG, e.toString());
            }
        }

        @Override
        public void onLoadSuccess() {
            send("evt", "load");
        }

        @Override
        public void onLoadFail(String msg) {
            // A null msg leaves msg out of the object, because put with a null value removes the
            // key.
            send("evt", "loadFail", "msg", msg);
        }

        @Override
        public void onClose(int code, String msg) {
            send("evt", "close", "code", code, "msg", msg);
        }

        @Override
        public void onClick() {
            send("evt", "click");
        }

        @Override
        public void onStartPlay() {
            send("evt", "start");
        }

        @Override
        public void onLoadNativeBaDataSuccess(String json) {
            // The native banner's JSON is nested as a string, so the page parses twice to reach
            // it.
            send("evt", "data", "data", json);
        }
    }
}
