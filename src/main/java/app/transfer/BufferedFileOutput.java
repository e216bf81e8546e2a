/*
 * Writes a file through an in-memory buffer. Depending on the requested length and the file's
 * current size, the file is started fresh, resumed at a given offset, or appended to. The
 * constructor chooses the stream and seeds bytesWritten. write collects small chunks in the buffer
 * and passes large ones straight through. flushBuffer and close push the buffered tail to the
 * stream, so close must run for the last bytes to reach the file.
 */
package app.transfer;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class BufferedFileOutput implements Closeable {

    public OutputStream out = null;
    /**
     * Starts at the offset the constructor resumes from and grows by every length passed to write,
     * whether buffered or written through.
     */
    public long bytesWritten;
    /**
     * Count of pending bytes at the start of buffer that have not yet been written to out.
     */
    public int bufferCount;
    public byte[] buffer;
    public File file;

    public BufferedFileOutput(File file1, int size, long len) throws FileNotFoundException {

        // Example: len 400 with a 1000-byte file opens read/write at offset 400 (bytesWritten
        // 400). The same len with a 300-byte file appends (bytesWritten 300). With len 0 or an
        // empty file the file is truncated.
        if (len == 0 || file1.length() == 0) {
            this.bytesWritten = 0;
            out = new FileOutputStream(file1);
        } else if (file1.length() > len) {
            this.bytesWritten = len;
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file1,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            FileChannel fc = fos.getChannel();
            if (fc != null) {
                try {
                    fc.position(len);
                } catch (IOException ignored) {
                }
            }
            this.out = fos;
        } else {
            this.bytesWritten = file1.length();
            out = new FileOutputStream(file1, true);
        }
        // A non-positive size falls back to 8192 bytes; openFileSink passes 0, so its sinks always
        // use 8192.
        buffer = new byte[size <= 0 ? 8192 : size];
        file = file1;
    }

    public final void flushBuffer() throws IOException {
        if (bufferCount > 0) {
            out.write(buffer, 0, bufferCount);
            bufferCount = 0;
        }
    }

    public File getFile() {
        return file;
    }

    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        ensureOpen();
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        }
        bytesWritten += length;
        // Chunks at least as large as the buffer are not copied, but pending bytes are flushed
        // first so the file keeps the order of the calls.
        if (length >= this.buffer.length) {
            flushBuffer();
            out.write(buffer, offset, length);
        } else {
            if (offset < 0 || offset > buffer.length - length) {
                throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
            }
            if (length < 0) {
                throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + length);
            }
            // Flushes when the chunk would fill or overflow the free space: with 8192 bytes, 8000
            // pending and 192 incoming, 192 >= 192 triggers a flush before the copy.
            if (length >= this.buffer.length - bufferCount) {
                flushBuffer();
            }
            System.arraycopy(buffer, offset, this.buffer, bufferCount, length);
            bufferCount += length;
        }
    }

    public final void ensureOpen() throws IOException {
        if (this.buffer == null) {
            throw new IOException("RandomAccessFile is closed");
        }
    }

    @Override
    public synchronized void close() throws IOException {
        flushBuffer();
        out.close();
    }

}
