/*
 * Builds a share message as JSON and sends its UTF-8 bytes through WifiService to the given
 * target. The object holds the sending device id, three numbers, and tag and extra arrays. The
 * arrays are placed in the object at construction, so tags and extras added later still appear in
 * toJson.
 */
package app.share3;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.WifiService;
import device.DeviceRegistry;

public class ShareMessage {
    public final JSONArray tags = new JSONArray();
    public final JSONArray extras = new JSONArray();
    public final JSONObject json = new JSONObject();

    /**
     * The arguments become "a", "s" and "t", which ShareInfo reads back as type, size and total.
     */
    public ShareMessage(int i, int i2, int i3) {
        try {
            this.json.put("f", DeviceRegistry.getInstance().getDeviceId());
            this.json.put("a", i);
            this.json.put("s", i2);
            this.json.put("t", i3);
            this.json.put("l", this.tags);
            this.json.put("x", this.extras);
        } catch (JSONException ignored) {
        }
    }

    public void addExtra(String str) {
        this.extras.put(str);
    }

    public void addTag(String str) {
        this.tags.put(str);
    }

    public void send(String str) {
        WifiService.getInstance().sendData(-2, toJson().getBytes(StandardCharsets.UTF_8), str);
    }

    public String toJson() {
        return this.json.toString();
    }
}
