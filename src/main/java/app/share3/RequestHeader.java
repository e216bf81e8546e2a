/*
 * Reads and writes a request header frame: a fixed magic int, a body length int, then a UTF-8 JSON
 * body. A header is either status-only, with keys fe=1 and st, or a file header with fn, fi, fs
 * and po. readFrom checks the magic, reads exactly length bytes through readBody and hands the
 * JSON to parseJson. writeTo frames the output of toString the same way.
 */
package app.share3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.link.LinkLog;

public class RequestHeader {

    public String fileName = null;
    public int fileIndex;
    public long fileSize;
    public long position;
    public boolean statusOnly = false;
    public int status;
    /**
     * Holds the last value read; writeTo always writes the constant, not this field.
     */
    public int magic = -1437227611;

    // Frame layout: magic int, body length int, UTF-8 JSON body.
    public void readFrom(InputStream stream) throws IOException, JSONException {
        DataInputStream dataInputStream = new DataInputStream(stream);
        this.magic = dataInputStream.readInt();
        if (this.magic != -1437227611) {
            LinkLog.logError("XTPRequestHeader", this.magic + " is not magic");
            throw new IOException("magic error");
        }

        int length = dataInputStream.readInt();
        byte[] bArr = readBody(dataInputStream, length);
        parseJson(new JSONObject(new String(bArr, StandardCharsets.UTF_8)));
    }

    /**
     * Reads in chunks of at most 8192 bytes until exactly length bytes are gathered, since one
     * read may return fewer. For example, length 20000 takes at least three reads of up to 8192,
     * 8192 and 3616. A negative length or an early end of stream throws.
     */
    private static byte[] readBody(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("length error");
        }
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int n = 0;
        while (n < length) {
            int read = in.read(chunk, 0, Math.min(chunk.length, length - n));
            if (read == -1) {
                throw new IOException("EOF !");
            }
            out.write(chunk, 0, read);
            n += read;
        }
        return out.toByteArray();
    }

    /**
     * In the status-only branch the file fields keep their earlier values; in the other branch
     * missing keys give an empty name and zeros.
     */
    public final void parseJson(JSONObject jsonObject) {
        if (jsonObject.optInt("fe", 0) == 1) {
            this.statusOnly = true;
            this.status = jsonObject.optInt("st", 0);
            return;
        }
        this.statusOnly = false;
        this.fileName = jsonObject.optString("fn", "");
        this.fileIndex = jsonObject.optInt("fi", 0);
        this.fileSize = jsonObject.optLong("fs", 0);
        this.position = jsonObject.optLong("po", 0);
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(stream);
        byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
        dataOutputStream.writeInt(-1437227611);
        dataOutputStream.writeInt(bytes.length);
        dataOutputStream.write(bytes);
    }

    @Override
    public String toString() {
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.statusOnly) {
                jSONObject.put("fe", 1);
                jSONObject.put("st", this.status);
            } else {
                // org.json put with a null value removes the key, so a null fileName is sent
                // without fn and the reader's parseJson yields an empty name.
                jSONObject.put("fn", this.fileName);
                jSONObject.put("fi", this.fileIndex);
                jSONObject.put("fs", this.fileSize);
                jSONObject.put("po", this.position);
            }
        } catch (JSONException e) {}
        return jSONObject.toString();
    }

}
