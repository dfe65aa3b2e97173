/* Stand-in for Google AdMob (not served here): only what MainActivity calls. */
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    private final String userId, customData;
    private ServerSideVerificationOptions(String userId, String customData) { this.userId = userId; this.customData = customData; }

    public String getUserId() { return userId; }
    public String getCustomData() { return customData; }

    public static final class Builder {
        private String userId, customData;
        public Builder setUserId(String id) { userId = id; return this; }
        public Builder setCustomData(String data) { customData = data; return this; }
        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId, customData); }
    }
}
