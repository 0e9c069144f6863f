// Stand-in for Google's Mobile Ads SDK, which can't be had here: no network and no real ads.
// The user id and custom data that the ad server would hand to the game's verification callback.
package com.google.android.gms.ads.rewarded;

/**
 * No getters here, unlike the SDK's getUserId and getCustomData.
 */
public class ServerSideVerificationOptions {
    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    public static class Builder {
        private String userId;
        private String customData;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId, customData);
        }
    }
}
