/*
 * Exposes the stream's backing array for reuse without a copy.
 */
package app.util;

import java.io.ByteArrayOutputStream;

/** A ByteArrayOutputStream whose buffer and count can be read without a copy. */
public class ByteBufferStream extends ByteArrayOutputStream {
    public ByteBufferStream(int size) {
        super(size);
    }

    /**
     * Only the first getCount bytes are valid; the array is replaced when writes outgrow it.
     */
    public byte[] getBuffer() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
