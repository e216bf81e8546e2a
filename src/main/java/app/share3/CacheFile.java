/*
 * Wraps one file on disk, located through CacheDatabase.getFile from a key, id and local path,
 * with an optional buffered writer and line reader. Callers open the reader or writer first; until
 * then readLine returns null and the write methods do nothing. close releases whichever streams
 * are set. Open and write failures become a TransferException carrying the file's absolute path.
 */
package app.share3;

import com.jalnevo.xshare.kp.TransferException;

import app.transfer.BufferedFileOutput;

import app.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CacheFile {
    public BufferedFileOutput writer = null;
    public BufferedReader reader = null;
    public File file;
    /**
     * Taken once in the constructor, 0 when the file does not exist yet; later writes do not
     * update it.
     */
    public long length;

    public CacheFile(Row row, String file) {
        this(row.getId(), row.getKey(), file);
    }

    public CacheFile(long id, String key, String localPath) {
        this.file = CacheDatabase.getFile(key, id, localPath);
        this.length = this.file.length();
    }

    public void close() {
        IoUtils.closeQuietly(this.writer);
        IoUtils.closeQuietly(this.reader);
    }

    public File getFile() {
        return this.file;
    }

    public long getLength() {
        return this.length;
    }

    /**
     * mkdir makes only the last level, so the parent stays missing when its own parent is missing
     * too.
     */
    public void ensureParentDir() {
        if (!this.file.getParentFile().exists()) {
            this.file.getParentFile().mkdir();
        }
    }

    /**
     * A missing file leaves reader null, after which readLine returns null as if at end of file.
     */
    public void openReader() {
        try {
            this.reader = new BufferedReader(new FileReader(this.file));
        } catch (FileNotFoundException ex) {}
    }

    /**
     * Creates the parent folder and an empty file when absent before opening the buffered writer
     * on it.
     */
    public void openWriter() throws TransferException {
        try {
            if (!this.file.getParentFile().exists()) {
                this.file.getParentFile().mkdir();
            }
            if (!this.file.exists()) {
                this.file.createNewFile();
            }
            this.writer = new BufferedFileOutput(this.file, 0, 0L);
        } catch (IOException ex) {
            TransferException.throwError(this.file.getAbsolutePath());
        }
    }

    /**
     * Null means end of file, a read error or no open reader; callers cannot tell these apart.
     */
    public String readLine() {
        if (this.reader != null) {
            try {
                return this.reader.readLine();
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws TransferException {
        try {
            if (this.writer != null) {
                this.writer.write(bytes, offset, length);
            }
        } catch (IOException ex) {
            TransferException.throwError(this.file.getAbsolutePath());
        }
    }

    public void writeText(String text) throws TransferException {
        try {
            if (this.writer != null) {
                // Text is written as UTF-8 bytes with no line separator added.
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                this.writer.write(bytes, 0, bytes.length);
            }
        } catch (IOException ex) {
            TransferException.throwError(this.file.getAbsolutePath());
        }
    }
}
