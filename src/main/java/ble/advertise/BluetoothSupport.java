/*
 * Gates Bluetooth LE use on API level and the bluetooth_le system feature: obtainAdapter needs API
 * 18, hasBleFeature needs API 18 plus the feature, and supportsBleApi21 needs API 21 plus the
 * feature.
 */
package ble.advertise;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

public class BluetoothSupport {
    /**
     * Returns null below API 18 and on any Throwable, so callers must treat null as no usable
     * adapter.
     */
    public static BluetoothAdapter obtainAdapter() {
        try {
            if (isBleApiAvailable()) {
                return BluetoothAdapter.getDefaultAdapter();
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public static boolean supportsBleApi21(Context c) {
        if (Build.VERSION.SDK_INT < 21 || !c.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return false;
        }
        return true;
    }

    public static boolean hasBleFeature(Context c) {
        if (Build.VERSION.SDK_INT < 18 || !c.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            return false;
        }
        return true;
    }

    public static boolean isBleApiAvailable() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
