/*
 * Stand-in for the Umeng remote config SDK, which is not served from Maven Central. Only the
 * members the app calls. No remote values are ever fetched, so every key has no value (null).
 */
package com.umeng.cconfig;

public class UMRemoteConfig {
    private static final UMRemoteConfig INSTANCE = new UMRemoteConfig();

    public static UMRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** The remote value of key; null, as when the config holds no value for it. */
    public String getConfigValue(String key) {
        // The key is ignored here, unlike the Umeng SDK, which looks it up among the remote values
        // it has fetched.
        return null;
    }
}
