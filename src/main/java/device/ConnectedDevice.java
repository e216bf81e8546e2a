/*
 * Describes a device taking part in sharing: its identity, OS, app version, profile and network
 * state. A new instance fills itself from the running platform, while fromJson and toJson move the
 * same fields through short JSON keys so devices can exchange descriptions. Equality rests on
 * deviceId alone.
 */
package device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import app.core.WifiService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connected device.
 */
public class ConnectedDevice {
    public ConnectedDevice(UserProfile profile) {
        this.profile = profile;
        ipAddress = "";
        heartbeat = 0;
        // A fresh random id for each instance, so two locally built objects differ unless
        // setDeviceId aligns them.
        deviceId = UUID.randomUUID().toString();
        osName = "Android " + Build.VERSION.RELEASE;
        final Context tx = WifiService.getContext();
        // Without a context, or if the package lookup throws, versionCode and versionName stay
        // null.
        if (tx != null) {
            String pkgName = tx.getPackageName();
            try {
                PackageInfo info = tx.getPackageManager().getPackageInfo(pkgName, 0);
                versionCode = info.versionCode + "";
                versionName = info.versionName;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Overwrites fields in place and returns this; a null argument leaves everything unchanged.
     * Missing keys read as empty strings or 0, except "pf": its empty string makes the JSONObject
     * constructor throw, after the earlier fields were already changed.
     */
    public ConnectedDevice fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            ipAddress = jsonObject.optString("ip", "");
            heartbeat = jsonObject.optInt("hp");
            osName = jsonObject.optString("os");
            versionName = jsonObject.optString("vn");
            versionCode = jsonObject.optString("vc");
            // The profile travels as a JSON string, matching toJson, so it is parsed a second time
            // here.
            profile = new UserProfile(new JSONObject(jsonObject.optString("pf")));
            deviceId = jsonObject.optString("id");
            capabilities = jsonObject.optString("cap");
        }
        return this;
    }

    /**
     * With a null object, every field keeps its Java default, and no id is generated.
     */
    public ConnectedDevice(JSONObject jsonObject) throws JSONException {
        fromJson(jsonObject);
    }

    public String deviceId;

    public String getDeviceId() {
        return deviceId;
    }


    public String osName;
    public String versionCode;
    public String versionName;
    public String capabilities;

    public long timestamp;
    public long getTimestamp() {
        return this.timestamp;
    }
    public UserProfile profile;
    public int heartbeat;
    public String ipAddress;

    public int getHeartbeat() {
        return heartbeat;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public UserProfile getProfile() {
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectedDevice)) {
            return false;
        }
        ConnectedDevice other = (ConnectedDevice) o;
        // Matches on deviceId only; two null ids compare equal.
        return TextUtils.equals(other.deviceId, deviceId);
    }

    public boolean isAndroid() {
        return !TextUtils.isEmpty(osName) && osName.toUpperCase().startsWith("ANDROID");
    }

    public boolean isIos() {
        return !TextUtils.isEmpty(osName) && osName.toUpperCase().startsWith("IOS");
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(boolean enable) {

    }

    public long channel;
    public boolean host;

    public void setName(String name) {
        // Requires a non-null profile, because the name is stored in the profile and not in this
        // object.
        profile.displayName = name;
    }

    public void setChannel(long channel) {
        this.channel = channel;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public void setHeartbeat(int i) {
        heartbeat = i;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Timestamp, channel and host are not written. A null value removes its key, so a missing
     * version reads back as an empty string.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A UserProfile is not a JSON type, so serialization writes its toString result as a
            // quoted JSON string.
            jsonObject.put("pf", profile);
            jsonObject.put("ip", ipAddress);
            jsonObject.put("hp", heartbeat);
            jsonObject.put("vc", versionCode);
            jsonObject.put("vn", versionName);
            jsonObject.put("id", deviceId);
            jsonObject.put("os", osName);
            jsonObject.put("cap", capabilities);
        } catch (JSONException e) {
            // ignore
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        if (jsonObject != null) {
            return jsonObject.toString();
        }
        return "";
    }

}
