package device;

import app.wifi.NetworkUtils;

/**
 * Holds the description of this device.
 */
public class DeviceRegistry {

    /**
     * Built once at class load. A null model gives the display name "N/A".
     */
    public static ConnectedDevice myDevice = new ConnectedDevice(new UserProfile(NetworkUtils.getModel()));

    public static ConnectedDevice getInstance() {
        return myDevice;
    }

}
