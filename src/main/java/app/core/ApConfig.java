/*
 * Holds the settings for an access point or hotspot: name, priority, secured flag, connection type
 * and channel. Its setters return the same object, so calls can be chained while building one.
 * getChannel reports 0 whenever connectionType is 2, whatever channel is stored.
 */
package app.core;

public class ApConfig {
    public String ssid;
    public int priority = 0;
    public boolean secured;
    public int connectionType;
    public int channel;

    public int getChannel() {
        // Connection type 2 hides the stored channel but does not clear it, so the channel returns
        // if the type is changed later.
        if (connectionType == 2) {
            return 0;
        }
        return channel;
    }

    public int getPriority() {
        return priority;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isSecured() {
        return secured;
    }

    public ApConfig setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public ApConfig setSecured(boolean secured) {
        this.secured = secured;
        return this;
    }

    public ApConfig setConnectionType(int connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public ApConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ApConfig setChannel(int channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Maps true to channel 0 and false to channel 1. For example, setChannelEnabled(false) makes
     * getChannel return 1, unless connectionType is 2.
     */
    public ApConfig setChannelEnabled(boolean flag) {
        if (flag) {
            channel = 0;
        } else {
            channel = 1;
        }
        return this;
    }
}
