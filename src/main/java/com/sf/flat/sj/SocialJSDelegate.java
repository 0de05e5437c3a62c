/*
 * Routes the page's social commands. social.shareImage posts a WXShareEvent on the RxBus carrying
 * the share type and the page's callback name. The two image methods hand a bitmap to
 * SocialHandler, one for a chat and one for the timeline, and pass that callback on so the answer
 * can reach the page.
 */
package com.sf.flat.sj;

import android.graphics.Bitmap;

import com.sf.flat.event.Events;
import com.sf.flat.social.social.core.SocialHandler;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.RxBus;

import org.json.JSONArray;
import org.json.JSONException;

public class SocialJSDelegate {
    public static final String TAG = "SocialJSDelegate";

    private static final String CmdShareImage = "social.shareImage";

    /**
     * Returns true only for the share command; any other cmd is logged and gives false. A missing
     * or mistyped array element throws JSONException before anything is posted.
     */
    public boolean onSocial(String cmd, JSONArray jsonArr) throws JSONException {
        boolean res = false;
        if (cmd.equals(CmdShareImage)) {
            // [type, callback]: MainActivity picks the image from the gallery, then shares it here.
            RxBus.getInstance().post(new Events.WXShareEvent(jsonArr.getInt(0), jsonArr.getString(1)));
            res = true;
        } else {
            LogHelper.e(TAG, "unknown social cmd " + cmd);
        }
        return res;
    }

    public void wxShareImageImpl(Bitmap bm, String cb) {
        SocialHandler.shareImage(bm, false, cb);
    }

    public void wxShareImageTimeLine(Bitmap bm, String cb) {
        SocialHandler.shareImage(bm, true, cb);
    }
}
