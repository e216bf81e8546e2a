/*
 * Holds the metadata for one transfer item and converts it to and from a tagged binary record. A
 * record is a run of sections, each a one-byte tag followed by a four-byte big-endian length and
 * that many bytes; a lone Z byte ends the record. Tag 0 carries the JSON description and tag 1
 * carries optional extra bytes. writeEntry, writeInfo and writeHeader differ only in how much JSON
 * they include, and readFrom parses any of them back while skipping unknown tags.
 */
package app.transfer3;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDescriptor {

    public int version = 1;
    /**
     * Each new descriptor gets a random id, which parseJson replaces with the received one.
     */
    public String id = UUID.randomUUID().toString();
    public String uri;
    public int kind;
    public String title;
    public long size;
    public int category;
    public String mime;
    public String checksum;

    /**
     * Set by the builders that pack an archive, and not part of any JSON form.
     */
    public String sessionId;
    /**
     * Filled only by readFrom from a tag 1 section; writeEntry takes its extra bytes as a
     * parameter instead.
     */
    public byte[] extraBytes;

    /**
     * Only the first extraLen bytes of extra are written, and that section is left out when extra
     * is null or extraLen is not positive. For example, 20 bytes of JSON plus 4 extra bytes give
     * 1+4+20 + 1+4+4 + 1 = 35 bytes. Write failures are swallowed, so a partial record can be left
     * on the stream.
     */
    public void writeEntry(DataOutputStream out, byte[] extra, int extraLen) {
        String json = toJson().toString();

        try {
            out.write((byte) 0);

            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);

            out.write(data);

            if (extra != null && extraLen > 0) {
                out.write((byte) 1);
                out.writeInt(extraLen);

                out.write(extra, 0, extraLen);
            }

            out.write((byte) 'Z');
        } catch (IOException ignored) {

        }
    }

    public void writeInfo(DataOutputStream out) {
        String json = toInfoJson().toString();

        try {
            out.write((byte) 0);

            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);

            out.write(data);

            out.write((byte) 'Z');
        } catch (IOException ignored) {

        }
    }

    public void writeHeader(DataOutputStream out) {
        String json = toHeaderJson().toString();

        try {
            out.write((byte) 0);

            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(data.length);

            out.write(data);

            out.write((byte) 'Z');
        } catch (IOException ignored) {

        }
    }

    /**
     * Missing keys fall back to the opt defaults, except i. A missing i throws and stops parsing:
     * u through t are already set, while id, checksum and mime stay unchanged.
     */
    public void parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            this.uri = obj.optString("u");
            // A missing x sets version to 0, not to the field's default of 1.
            this.version = obj.optInt("x");
            this.kind = obj.optInt("c");
            this.size = obj.optLong("s");
            // Masking keeps category in 0..255; for example, 257 becomes 1.
            this.category = obj.optInt("f") & 255;
            this.title = obj.optString("t");
            this.id = obj.getString("i");
            this.checksum = obj.optString("h");
            this.mime = obj.optString("m");
        } catch (JSONException ignored) {
        }
    }

    /**
     * The buffer must be positioned at the start of a record, and on return it sits just past the
     * Z byte. Running out of data throws BufferUnderflowException, either from get or from
     * readLength.
     */
    public void readFrom(ByteBuffer buffer) {
        for (;;) {
            byte tag = buffer.get();

            if (tag == 0) {     // desc (json)
                int len = readLength(buffer);
                byte[] data = new byte[len];
                buffer.get(data);

                String json = new String(data, StandardCharsets.UTF_8);
                parseJson(json);
            } else if (tag == 1) {    // extra bytes
                int len = readLength(buffer);
                byte[] data = new byte[len];
                buffer.get(data);

                extraBytes = data;
            } else if (tag == (byte) 'Z') {     // end of entry
                break;
            } else {    // others
                int len = readLength(buffer);
                ((Buffer) buffer).position(buffer.position() + len);
            }
        }
    }

    /**
     * Rejecting a negative length, or one longer than what remains, stops a corrupt length from
     * allocating a huge array or seeking past the end.
     */
    private static int readLength(ByteBuffer buffer) {
        int len = buffer.getInt();
        if (len < 0 || len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return len;
    }

    /**
     * Null fields end up as missing keys, because JSONObject.put with a null value removes the
     * key.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("u", uri);
            obj.put("x", version);
            obj.put("c", kind);
            obj.put("s", size);
            obj.put("f", category);
            obj.put("t", title);
            obj.put("i", id);
            obj.put("h", checksum);
            obj.put("m", mime);
        } catch (Exception ignored) {

        }

        return obj;
    }

    /**
     * Used by writeInfo; only id and checksum are kept.
     */
    public JSONObject toInfoJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("i", id);
            obj.put("h", checksum);
        } catch (Exception ignored) {

        }

        return obj;
    }

    /**
     * Used by writeHeader; only id is kept, so parsing a header leaves every other field at its
     * opt default.
     */
    public JSONObject toHeaderJson() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("i", id);
        } catch (Exception ignored) {

        }

        return obj;
    }
}
