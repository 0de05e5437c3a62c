// Stand-in for the Kuaishou ad SDK's SdkConfig: keeps the app id and name that KsAdSDK.init logs.
package com.kwad.sdk;

public class SdkConfig {
    String appId, appName;

    public static class Builder {
        private final SdkConfig config = new SdkConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }
        public Builder appName(String appName) { config.appName = appName; return this; }
        public Builder showNotification(boolean show) { return this; }
        public Builder debug(boolean debug) { return this; }
        public SdkConfig build() { return config; }
    }
}
