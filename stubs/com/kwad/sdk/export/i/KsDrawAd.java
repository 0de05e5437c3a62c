// Stand-in for the Kuaishou ad SDK's draw (feed) video ad and its listener.
package com.kwad.sdk.export.i;

import android.content.Context;
import android.view.View;

public interface KsDrawAd {
    View getDrawView(Context context);

    void setAdInteractionListener(AdInteractionListener listener);

    interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();
    }
}
