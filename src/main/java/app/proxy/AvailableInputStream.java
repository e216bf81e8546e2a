/*
 * Exposes how many bytes are still unread in total, counting both the fill buffer and a wrapped
 * FileSource, which plain available() cannot report beyond int range.
 */
package app.proxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AvailableInputStream extends BufferedInputStream {
    public AvailableInputStream(InputStream in) {
        super(in);
    }

    public synchronized long remainingBytes() throws IOException {
        if (in instanceof FileSource) {
            InputStream localIn = in;
            if (buf == null || localIn == null) {
                throw new IOException("BufferedInputStream is closed");
            }
            // Unread buffered bytes plus the source's own count. For example, count 8192 and pos
            // 2000 give 6192, added to what FileSource still holds.
            return count - pos + ((FileSource) localIn).getRemaining();
        } else {
            return available();
        }
    }
}
