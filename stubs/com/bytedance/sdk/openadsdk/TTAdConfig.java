/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

/** The SDK's start-up settings. */
public class TTAdConfig {
    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder directDownloadNetworkType(int... types) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder needClearTaskReset(String... activities) {
            return this;
        }

        public Builder customController(TTCustomController controller) {
            return this;
        }

        /**
         * Every setter drops its value, so this config is empty, unlike the SDK's, which keeps the
         * app id and name.
         */
        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
