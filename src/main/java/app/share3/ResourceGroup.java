/*
 * Describes a batch of items sent to or received from a peer, with a session id, timestamp and
 * mode. A new group gets a random id, the current time and an expiry 10000 ms ahead on the
 * elapsed-realtime clock. The byte constructor reads a marker byte, a length-prefixed UTF-8 JSON
 * header, then item descriptors until the buffer ends, while writeTo emits only the marker and
 * header, no items.
 */
package app.share3;

import android.os.SystemClock;
import android.text.TextUtils;

import app.transfer2.TransferCallback;
import app.transfer2.TransferService;
import app.transfer3.ItemDescriptor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGroup
{
    /**
     * Added to elapsedRealtime, which counts milliseconds, so this is 10 seconds.
     */
    public static final int WAIT_SEC = 10000;

	public List<ItemDescriptor> items;
    public String sessionId;
    public String tag;
    public long timestamp;
    public int mode;
    public long expireTime;
    public TransferCallback settings;
    /** The peer the group goes to or came from (its device id). */
    public String clientId;

    public ResourceGroup() {
	    this.items = new LinkedList<>();
	    this.sessionId = UUID.randomUUID().toString();
	    this.timestamp = System.currentTimeMillis();
        this.expireTime = SystemClock.elapsedRealtime() + WAIT_SEC;
    }

    public void addItem(ItemDescriptor item) {
        items.add(item);
    }

    /**
     * Uses each item's sessionId as a file path; items without one are skipped and a failed delete
     * is ignored.
     */
    public void deleteFiles() {
        for (ItemDescriptor rid : items) {
            if (rid.sessionId != null) {
                File tempFile = new File(rid.sessionId);
                tempFile.delete();
            }
        }
    }

	/**
	 * For example, byte 0x5a, length 12, then 12 bytes of JSON with at least "sid"; "t" defaults
	 * to now and "mode" to 0. The length is checked against the remaining bytes before allocating,
	 * so a corrupt length fails early. expireTime, tag and clientId are left unset here.
	 */
	public ResourceGroup(byte[] data) throws Exception {
		this.items = new LinkedList<>();
		ByteBuffer buffer = ByteBuffer.wrap(data);

		// read the marker byte.
        byte flag = buffer.get();
        if (flag != (byte)0x5a) {
            throw new Exception("invalid push session");
        }
        int tagLength = buffer.getInt();
        if (tagLength < 0 || tagLength > buffer.remaining()) {
            throw new Exception("invalid push session");
        }
        byte[] tagData = new byte[tagLength];
        buffer.get(tagData);
        parseJson(new String(tagData, StandardCharsets.UTF_8));

		// Every remaining byte is handed to item parsing, so trailing data would be read as
		// further items.
		while (buffer.hasRemaining()) {
			ItemDescriptor item = new ItemDescriptor();
			item.readFrom(buffer);
			items.add(item);
		}

		settings = TransferService.getCallback();
	}

	/**
	 * An IOException is swallowed, so a failed write can leave the stream partly written without
	 * the caller knowing.
	 */
	public void writeTo(DataOutputStream stream) {
        try {
            stream.write((byte) 0x5a);
            byte[] bytes = toJson().getBytes(StandardCharsets.UTF_8);
            stream.writeInt(bytes.length);
            stream.write(bytes);
        } catch (IOException e) {}
    }

    public List<ItemDescriptor> getItems()
    {
        return this.items;
    }

	public TransferCallback getSettings() {
        return settings;
    }

	public boolean containsKey(String id) {
        for (ItemDescriptor seg : items) {
            // TextUtils.equals treats two nulls as equal, so a null id matches an item whose id is
            // null.
            if (TextUtils.equals(seg.id, id)) {
                return true;
            }
        }
        return false;
    }

    public final void parseJson(String text) throws JSONException {
        JSONObject obj = new JSONObject(text);
        this.sessionId = obj.getString("sid");
        this.timestamp = obj.optLong("t", System.currentTimeMillis());
        this.mode = obj.optInt("mode");
    }

    public void regenerateId() {
        this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * Writes the same keys parseJson reads, so a header written here reads back with its id, time
     * and mode.
     */
    public final String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("sid", sessionId);
            object.put("t", timestamp);
            object.put("mode", mode);
        } catch (JSONException ex) {
        }
        return object.toString();
    }


}
