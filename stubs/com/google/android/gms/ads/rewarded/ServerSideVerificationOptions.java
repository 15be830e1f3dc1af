// Stand-in for the AdMob SDK ServerSideVerificationOptions (not served by Maven Central).
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    final String customData;

    ServerSideVerificationOptions(String customData) {
        this.customData = customData;
    }

    public static class Builder {
        private String customData = "";

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(customData);
        }
    }
}
