// Stand-in for the CSJ (Pangle) ad SDK's TTAdDislike: only the callback type that the app implements.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
