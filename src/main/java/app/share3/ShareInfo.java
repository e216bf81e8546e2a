/*
 * Reads a share message from its JSON text. "a" and "f" are required and throw JSONException when
 * absent, while "s" and "t" default to 0. The "l" and "x" arrays, when present, are appended in
 * order to tags and extras. ShareMessage writes these same keys, with the sending device id under
 * "f".
 */
package app.share3;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo {

    public int type;
    public int size;
    public int total;
    public String name;
    public final List<String> tags = new LinkedList<>();
    public final List<String> extras = new LinkedList<>();

    public ShareInfo(String str) throws JSONException {
        readFields(new JSONObject(str));
    }

    public static ShareInfo parse(String str) throws JSONException {
        return new ShareInfo(str);
    }

    /**
     * Returns the live list, so changes made by the caller show up in this object.
     */
    public List<String> getExtras() {
        return this.extras;
    }

    public List<String> getTags() {
        return this.tags;
    }

    public final void readFields(JSONObject jSONObject) throws JSONException {
        this.type = jSONObject.getInt("a");
        this.size = jSONObject.optInt("s");
        this.total = jSONObject.optInt("t");
        this.name = jSONObject.getString("f");
        JSONArray tagArray = jSONObject.optJSONArray("l");
        if (tagArray != null) {
            for (int i = 0; i < tagArray.length(); i++) {
                this.tags.add(tagArray.getString(i));
            }
        }
        JSONArray extraArray = jSONObject.optJSONArray("x");
        if (extraArray != null) {
            for (int i = 0; i < extraArray.length(); i++) {
                this.extras.add(extraArray.getString(i));
            }
        }
    }
}
