/*
 * Reads and requests the state of the default Bluetooth adapter, treating a missing adapter as
 * off.
 */
package app.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {
    /**
     * False also when the device has no Bluetooth.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the adapter to switch on from a background thread; the result shows up later in
     * isBluetoothEnabled.
     */
    public static void enableBluetoothAsync() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean result of enable() is discarded, so a refused request is noticed
                // only through isBluetoothEnabled.
                adapter.enable();
            }
        }).start();
    }
}
