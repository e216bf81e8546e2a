package app.link;

import android.text.TextUtils;

import app.config.ConfigManager;
import app.core.WifiService;
import device.ConnectedDevice;
import device.DeviceRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe registry of currently connected {@link ConnectedDevice} instances.
 *
 * <p>Backed by a {@link CopyOnWriteArrayList} so that reads (iteration over
 * connected users) never block, while writes (add/remove) are safe across threads.</p>
 *
 */
public class UserList {

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    /**
     * Value derived from the group id in {@link #setChannel(int)} and
     * stamped on every {@link ConnectedDevice} that joins.
     */
    public long channel;

    /** Thread-safe list of devices that are currently connected. */
    public List<ConnectedDevice> users = new CopyOnWriteArrayList<>();

    // -------------------------------------------------------------------------
    // Mutation
    // -------------------------------------------------------------------------

    /**
     * Adds a device to the connected-user list and stamps it with the current
     * channel value.
     *
     * @param device the newly connected device; must not be {@code null}
     */
    public void addUser(ConnectedDevice device) {
        // The device takes the channel current at join time; a later setChannel does not change
        // devices already in the list.
        device.setChannel(channel);
        this.users.add(device);
    }

    /**
     * Removes all devices from the list.
     */
    public void clearUsers() {
        this.users.clear();
    }

    /**
     * Removes the given device from the list (by identity / equality).
     *
     * @param device the device to remove
     * @return the removed device instance if found, or {@code null}
     */
    public ConnectedDevice removeUser(ConnectedDevice device) {
        ConnectedDevice existing = findUser(device);
        if (existing != null) {
            // Removes by equals, so the instance passed in can be a lookup key rather than the
            // stored object.
            this.users.remove(device);
        }
        return existing;
    }

    // -------------------------------------------------------------------------
    // Query
    // -------------------------------------------------------------------------

    /**
     * Returns a snapshot of the current connected-user list.
     * The returned list is a copy; mutations to it do not affect internal state.
     *
     * @return list of connected devices (never {@code null}, may be empty)
     */
    public List<ConnectedDevice> getUsers() {
        // A copy of the copy-on-write list; callers may change it without touching the registry.
        return new ArrayList<>(this.users);
    }

    /**
     * Returns the number of currently connected devices.
     */
    public int getUserCount() {
        return this.users.size();
    }

    /**
     * Searches the list for a device that {@link ConnectedDevice#equals equals} the given one.
     *
     * @param device the device to look up (used as a search key)
     * @return the matching {@link ConnectedDevice}, or {@code null} if not found
     */
    public ConnectedDevice findUser(ConnectedDevice device) {
        // Iterates a snapshot, so concurrent adds or removes are not seen and never throw.
        for (ConnectedDevice existing : this.users) {
            if (existing.equals(device)) {
                return existing;
            }
        }
        return null;
    }

    /**
     * Searches the local device and the list for a device whose
     * {@linkplain ConnectedDevice#getDeviceId() device ID} equals the supplied value.
     *
     * @param id the device ID to look up
     * @return the matching {@link ConnectedDevice}, or {@code null} if not found
     *         or if {@code id} is {@code null} or empty
     */
    public ConnectedDevice findUserById(String id) {
        // The local device is checked before the list, so its ID always wins over a connected
        // device with the same ID.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Calls DeviceRegistry.getInstance twice; the registry must hold a local device or this
        // dereference fails.
        if (id.equals(DeviceRegistry.getInstance().getDeviceId())) {
            return DeviceRegistry.getInstance();
        }
        // Returns the first match only; with duplicate IDs the earlier entry wins.
        for (ConnectedDevice device : this.users) {
            if (id.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Searches the local device and the list for a device whose
     * {@linkplain ConnectedDevice#getDeviceId() device ID} equals the supplied value.
     *
     * @param name the device name to look up
     * @return the matching {@link ConnectedDevice}, or {@code null} if not found
     *         or if {@code name} is {@code null} or empty
     */
    public ConnectedDevice findUserByName(String name) {
        // Same rule as the ID lookup: null and empty names return null without searching.
        if (name == null || name.length() == 0) {
            return null;
        }
        // The local device is returned first when a connected device shares its name.
        if (name.equals(DeviceRegistry.getInstance().getDeviceId())) {
            return DeviceRegistry.getInstance();
        }
        for (ConnectedDevice device : this.users) {
            if (name.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the first device in the list whose IP address equals the given one, or {@code null}.
     */
    public ConnectedDevice findUserByIp(String ip) {
        for (ConnectedDevice device : this.users) {
            if (TextUtils.equals(ip, device.getIpAddress())) {
                return device;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Finds the user with the given ID and removes them from the list.
     *
     * @param id the device ID to remove
     * @return the found {@link ConnectedDevice}, or {@code null} if not found
     */
    public ConnectedDevice removeUserById(String id) {
        // Can return the local device, which is never in the list; removeUser then finds nothing
        // and the device is still returned.
        ConnectedDevice device = findUserById(id);
        if (device != null) {
            removeUser(device);
        }
        return device;
    }

    /**
     * Logs all currently connected users under the tag {@code dump_user}
     * when {@link WifiService#enabled} is set.
     */
    public void dumpUsers() {
        // When the flag is off nothing is logged.
        if (WifiService.enabled) {
            Iterator<ConnectedDevice> it = this.users.iterator();
            LinkLog.logDebug("dump_user", "------START-----");
            while (it.hasNext()) {
                ConnectedDevice device = it.next();
                LinkLog.logDebug("dump_user", device.toString());
            }
            LinkLog.logDebug("dump_user", "-------END-----");
        }
    }

    /**
     * Stores the value that {@link ConfigManager} derives from the given group id.
     *
     * @param channel the group id
     */
    public void setChannel(int channel) {
        // The group id is passed through ConfigManager; the stored value is whatever
        // resolveChannel returns, not the id itself.
        this.channel = ConfigManager.getInstance().resolveChannel(channel);
    }
}
