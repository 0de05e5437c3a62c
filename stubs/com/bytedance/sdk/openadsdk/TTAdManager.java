// Stand-in for the CSJ (Pangle) ad SDK's ad manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new StandInAdNative(context);
    }

    /** The stand-in needs no permission, so it asks for none. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
