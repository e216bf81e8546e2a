/*
 * Reads and writes a response header frame of magic int, body length int and a UTF-8 JSON body
 * with keys fn, fl, fs, fi and ft. A second magic value marks the end of the stream and is sent as
 * that int alone, with no length or body. readFrom and writeTo both check for it first, and
 * isEndMarker reports it after a read.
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

public class ResponseHeader {

    public String fileName = null;
    /**
     * Stays -1 until a header is parsed; parseJson then stores key fl here, defaulting to 0.
     */
    public long totalSize = -1;
    public long fileSize;
    public int fileIndex;
    public int fileType;
    public int magic = 1437227610;

    /**
     * Difference between the fl and fs fields; for example, totalSize 1000 and fileSize 400 give
     * 600. Before any parse, totalSize is -1, so with fileSize 0 the result is -1.
     */
    public long getRemaining() {
        return totalSize - fileSize;
    }

    // Frame layout: magic int, body length int, UTF-8 JSON body;
    // the end marker consists of its magic int only.
    public void readFrom(InputStream stream) throws IOException, JSONException {
        DataInputStream dataInputStream = new DataInputStream(stream);
        this.magic = dataInputStream.readInt();
        // On the end marker the method returns before reading a length, leaving name, sizes and
        // index from any earlier parse.
        if (this.magic == 1515869610) {
            return;
        }
        if (this.magic != 1437227610) {
            LinkLog.logError("XTPResponseHeader", this.magic + " is not magic");
            throw new IOException("magic error");
        }
        int length = dataInputStream.readInt();
        byte[] bArr = readBody(dataInputStream, length);
        parseJson(new JSONObject(new String(bArr, StandardCharsets.UTF_8)));
    }

    /**
     * Same bounded chunked read as the request header: a negative length, or end of stream before
     * length bytes arrive, throws.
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

    public final void parseJson(JSONObject jsonObject) {
        this.fileName = jsonObject.optString("fn", "");
        this.totalSize = jsonObject.optLong("fl", 0);
        this.fileSize = jsonObject.optLong("fs", 0);
        this.fileIndex = jsonObject.optInt("fi");
        this.fileType = jsonObject.optInt("ft", 0);
    }

    public boolean isEndMarker() {
        return this.magic == 1515869610;
    }

    /**
     * To send the end marker, set magic to the end value before calling; any other magic value
     * writes a full header with the normal constant.
     */
    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(stream);
        if (this.magic == 1515869610) {
            dataOutputStream.writeInt(1515869610);
            return;
        }
        byte[] bytes = toString().getBytes(StandardCharsets.UTF_8);
        dataOutputStream.writeInt(1437227610);
        dataOutputStream.writeInt(bytes.length);
        dataOutputStream.write(bytes);
    }

    @Override
    public String toString() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("fn", this.fileName);
            jSONObject.put("fl", this.totalSize);
            jSONObject.put("fs", this.fileSize);
            jSONObject.put("fi", this.fileIndex);
            jSONObject.put("ft", this.fileType);
        } catch (JSONException e) {}
        return jSONObject.toString();
    }

}
