/*
 * Holds a cached entry's path and recorded modification time, creating the File from path on first
 * use; isValid needs an existing regular file whose current time equals the recorded one exactly.
 */
package app.share3;

import java.io.File;

public class CachedFile {
    public String path;
    public File file;
    public long lastModified;

    public boolean isExpired() {
        resolveFile();
        return !file.exists() || file.isDirectory();
    }

    public boolean isValid() {
        this.resolveFile();
        return file.exists() && file.isFile() && file.lastModified() == lastModified;
    }

    public File getFile() {
        this.resolveFile();
        return this.file;
    }

    public final void resolveFile() {
        if (this.file == null) {
            this.file = new File(path);
        }
    }
}
