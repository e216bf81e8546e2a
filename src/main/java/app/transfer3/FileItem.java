/*
 * Describes a single file on disk by path, with a display name and kind supplied by the caller.
 * buildTask, getInfo and writeTo each rebuild the File and check that it exists. Each then makes
 * sure the hash is computed before it builds a URI from the file and that hash.
 */
package app.transfer3;

import java.io.File;

import files.ArchiveWriter;
import files.PathUtils;
import app.proxy.StorageLock;

public class FileItem extends SourceItem {

    public String path;

    public String displayName;
    public int fileType;

    public String hashCache;

    public FileItem(String p, String displayName, int fileType) {
        path = p;
        this.displayName = displayName;
        this.fileType = fileType;
    }

    @Override
    public ItemDescriptor buildTask() {
        File file = new File(path);
        // A missing file gives null. Unlike getInfo and writeTo, this method does not also require
        // isFile.
        if (!file.exists()) {
            return null;
        }

        ensureHash();

        ItemDescriptor task = newTask();
        task.size = file.length();
        task.kind = fileType;
        task.title = displayName;
        task.uri = StorageLock.fileUri(file, hashCache);

        return task;
    }

    @Override
    public ItemInfo getInfo() {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            ensureHash();

            ItemInfo it = new ItemInfo();
            it.id = StorageLock.fileUri(file, hashCache);
            it.name = displayName;
            return it;
        }

        return null;
    }

    @Override
    public void writeTo(ArchiveWriter writer) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            ensureHash();

            // The archive entry is named after the file on disk, not after displayName.
            writer.addFile(StorageLock.fileUri(file, hashCache), File.separator + file.getName(), file.length());
        }
    }

    /**
     * The hash is computed at most once per instance and then reused. If computeHash returns null,
     * it is tried again on the next call.
     */
    public final void ensureHash() {
        if (hashCache == null) {
            hashCache = PathUtils.computeHash(path);
        }
    }
}
