/*
 * Holds a display name plus the JSON object it came from, so unknown keys survive a round trip
 * through load and toJson.
 */
package device;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public JSONObject json;
    public String displayName;

    public UserProfile() {
    }
    public UserProfile(String displayName) {
        this.displayName = displayName;
        if (displayName == null) {
            this.displayName = "N/A";
        }
    }

    public UserProfile(JSONObject jsonObject) {
        load(jsonObject);
    }

    /**
     * Requires a non-null object; a missing displayName reads as an empty string.
     */
    public final void load(JSONObject jsonObject) {
        json = jsonObject;
        displayName = jsonObject.optString("displayName");
    }

    public JSONObject toJson() {
        // Reuses and mutates the loaded object, so later calls return the same instance with
        // displayName rewritten; a null name removes the key.
        JSONObject jsonObject  = json;
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("displayName", displayName);
        } catch (JSONException e) {
            // ignore
        }
        return jsonObject;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
