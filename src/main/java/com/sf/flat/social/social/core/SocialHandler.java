/*
 * Sends an image to WeChat through its open SDK and answers the page's JavaScript callback with
 * {"r":"ok"} or {"r":"fail"}. shareImage stores the callback and resets the flags in Utils.
 * WeChat's reply arrives as an intent, which onNewIntent hands to the SDK, whose handler calls
 * answer. answer reads and sets the same Utils flags, so only the first answer after a share
 * reaches the page.
 */
package com.sf.flat.social.social.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sf.flat.JavaScriptSupport;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SocialHandler {
    public static final String TAG = "SocialHandler";

    private static final String RES_OK = "{\"r\":\"ok\"}";
    public static final String RES_FAIL = "{\"r\":\"fail\"}";

    /**
     * Any errCode other than ERR_OK counts as a failure for the page, and that includes a cancel
     * by the user.
     */
    private static final IWXAPIEventHandler wxHandler = new IWXAPIEventHandler() {
        @Override
        public void onResp(BaseResp resp) {
            LogHelper.e(TAG, "wx onResp errCode " + resp.errCode);
            answer(resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
    };

    /**
     * Builds a new API object on each call from the application context and the string resource
     * named wxAppId, so XFramework's context must be set before this runs.
     */
    private static IWXAPI getWXAPI() {
        Context ctx = XFramework.getApplicationContext();
        return WXAPIFactory.createWXAPI(ctx, Utils.getString(ctx, "wxAppId"));
    }

    public static boolean isWXAppInstalled() {
        return getWXAPI().isWXAppInstalled();
    }

    /**
     * Shares the bitmap to a WeChat chat, or to the timeline. The page's callback is answered once:
     * by WeChat's answer (onNewIntent), at once when WeChat can't take it, or by MainActivity.onResume.
     */
    public static void shareImage(Bitmap bm, boolean timeline, String cb) {
        // The flags are reset before sending so that answer, even when it is called straight away
        // on a failed send below, sees this share as not yet answered.
        Utils.isSocial = true;
        Utils.isSocialCB = false;
        Utils.setCalback(cb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = new WXMediaMessage(new WXImageObject(bm));
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (!getWXAPI().sendReq(req)) {
            LogHelper.e(TAG, "wx share not sent");
            answer(false);
        }
    }

    private static void answer(boolean ok) {
        // Does nothing when this share was already answered or no callback was stored. The first
        // caller sets isSocialCB, so a later reply from WeChat or from onResume is dropped.
        if (Utils.isSocialCB || Utils.getCalback() == null) {
            return;
        }
        Utils.isSocialCB = true;
        Utils.isSocial = false;
        JavaScriptSupport.get().doJavaScript(Utils.getCalback(), ok ? RES_OK : RES_FAIL);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WeChat answers through onNewIntent, not through activity results.
        LogHelper.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onNewIntent(Intent intent) {
        getWXAPI().handleIntent(intent, wxHandler);
    }
}
