/*
 * Reads a file while keeping count of how many bytes are still unread. The count starts from the
 * file length and goes down with every read and skip. It is reset to zero at end of file, so it
 * can report more than int range through getRemaining().
 */
package app.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileSource extends SourceStream {
    public long remaining = 0;

    public InputStream fileStream;

    public FileSource(String filePath) throws FileNotFoundException {
        File file = new File(filePath);
        fileStream = new FileInputStream(file);
        remaining = file.length();
    }

    @Override
    public int available() throws IOException {
        // Capped because InputStream.available() returns an int, while files larger than 2 GiB
        // have more bytes left.
        return (int) Math.min(remaining, Integer.MAX_VALUE);
    }

    public long getRemaining() {
        return remaining;
    }

    @Override
    public void close() throws IOException {
        fileStream.close();
    }

    @Override
    public int read() throws IOException {
        int b = fileStream.read();
        // At end of file the count is set to zero rather than decremented. This keeps it right
        // even if the file shrank after it was opened.
        if (b == -1) {
            remaining = 0;
        } else {
            remaining = remaining - 1;
        }
        return b;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = fileStream.skip(byteCount);
        remaining = remaining - skipped;
        return skipped;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = fileStream.read(buffer, byteOffset, byteCount);
        if (read == -1) {
            remaining = 0;
        } else {
            remaining = remaining - read;
        }
        return read;
    }
}
