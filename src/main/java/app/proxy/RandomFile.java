/*
 * Reads one source from any position. File and descriptor sources read through a FileChannel at an
 * explicit offset, while byte sources copy out of the array. seek sets position and each read
 * advances it by the count returned. The no-argument constructor has neither channel nor bytes, so
 * exists() is false and read throws.
 */
package app.proxy;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read access with seek to one thing RandomFiles opened: a file, a content descriptor or bytes in
 * memory. A RandomFile made with no source does not exist.
 */
public class RandomFile implements Closeable {
    public FileChannel channel;
    public Closeable owner;
    public byte[] bytes;
    /**
     * -1 means the length is unknown; the empty constructor keeps that value.
     */
    public long length = -1;
    public long position;
    public String contentType;

    public RandomFile() {
    }

    public RandomFile(File file, String contentType) throws IOException {
        FileInputStream in = new FileInputStream(file);
        this.owner = in;
        this.channel = in.getChannel();
        this.length = file.length();
        this.contentType = contentType;
    }

    public RandomFile(ParcelFileDescriptor pfd, String contentType) throws IOException {
        FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        this.owner = in;
        this.channel = in.getChannel();
        // A descriptor that reports no size (a negative value) falls back to the channel's size.
        this.length = pfd.getStatSize() >= 0 ? pfd.getStatSize() : channel.size();
        this.contentType = contentType;
    }

    public RandomFile(byte[] bytes, String contentType) {
        this.bytes = bytes;
        this.length = bytes.length;
        this.contentType = contentType;
    }

    public boolean exists() {
        return channel != null || bytes != null;
    }

    public long length() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    public void seek(long offset) {
        position = offset;
    }

    /** Reads from the current position; -1 at the end. */
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (!exists()) {
            throw new IOException("not found");
        }
        int n;
        if (bytes != null) {
            if (position >= bytes.length) {
                return -1;
            }
            // Example: with 10 bytes, position 8 and count 4, n is 2. The next read starts at
            // position 10 and returns -1.
            n = (int) Math.min(count, bytes.length - position);
            System.arraycopy(bytes, (int) position, buffer, offset, n);
        } else {
            // This positioned read does not move the channel's own position, so seek only needs to
            // change the position field.
            n = channel.read(ByteBuffer.wrap(buffer, offset, count), position);
            if (n < 0) {
                return -1;
            }
        }
        position += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        // Closing the owning stream also closes its channel; a byte source has nothing to close.
        if (owner != null) {
            owner.close();
        }
    }
}
