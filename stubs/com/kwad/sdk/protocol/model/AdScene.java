// Stand-in for the Kuaishou ad SDK's AdScene: the ad position a load asks for.
package com.kwad.sdk.protocol.model;

public class AdScene {
    public final long posId;

    public AdScene(long posId) {
        this.posId = posId;
    }
}
