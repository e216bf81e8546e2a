/*
 * Answers capability questions from the running API level, adding the app's target SDK only for
 * isSupported; nothing is cached.
 */
package app.compat;

import android.os.Build;

import app.core.WifiService;
import app.wifi.WifiUtils;

/**
 * Version and capability checks of the running device and of the app's target SDK.
 */
public class DeviceSupport {

    public static int getTargetSdkVersion() {
        return WifiService.getContext().getApplicationInfo().targetSdkVersion;
    }

    /**
     * Joining and leaving go through the Android 10 network API (WifiNetworkSpecifier).
     */
    public static boolean isSupported() {
        // Both must be at least Android 10 (API 29): a device on API 30 with a target of 28 gives
        // false, and so does useApiJoin.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getTargetSdkVersion() >= Build.VERSION_CODES.Q;
    }

    public static boolean useApiJoin() {
        return isSupported();
    }

    public static boolean isWifiDirectSupported() {
        return WifiUtils.supportsWifiDirect();
    }

    /**
     * A group owner can be started with its own name and passphrase through WifiP2pConfig.Builder.
     */
    public static boolean isP2pGoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The hidden P2P device-name API is not usable.
     */
    public static boolean isRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The hotspot may use a random subnet, so its address need not end in ".1".
     */
    public static boolean allowsAnyHotspotAddress() {
        // R is API 30, so this is false on Android 10, where the Q checks here are already true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean supportsSettingsPanel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
