/*
 * Centralises the version check that switches storage access between path-based and picker-based.
 */
package app.util;

import android.os.Build;

import com.jalnevo.xshare.XShareApp;

/**
 * Android version rules.
 */
public class OsVersion {

    /**
     * True where the app may not list the shared storage by path: Android 11 and later with a
     * target of 30 or more. There the storage page offers recent items and picked folders or
     * documents instead, and no storage permission is asked for.
     */
    public static boolean isUnsupportedDevice() {
        // Both conditions must hold: on Android 11 with a lower target the result is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && XShareApp.targetSdk >= Build.VERSION_CODES.R;
    }
}
