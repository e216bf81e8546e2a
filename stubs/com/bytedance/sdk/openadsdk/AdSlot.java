/*
 * Stand-in for the Pangle (ByteDance TT) ad SDK, which is not served from Maven Central. Only the
 * members the app calls. It has no ad to give: every ad request answers as the SDK does when no
 * ad is filled.
 */
package com.bytedance.sdk.openadsdk;

/** Describes an ad request. */
public class AdSlot {
    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setDownloadType(int type) {
            return this;
        }

        public Builder setSplashButtonType(int type) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        /**
         * The setters drop their values, so this slot is empty, unlike the SDK's.
         */
        public AdSlot build() {
            return new AdSlot();
        }
    }
}
