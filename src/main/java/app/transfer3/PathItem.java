/*
 * Describes a file or directory on local storage by path. A plain file becomes a single
 * descriptor. A directory is walked recursively into an ArchiveWriter, whose size, version and
 * session id end up on the descriptor. Entry paths are computed relative to rootFile's absolute
 * path, and UriItem relies on this when it hands file URIs here.
 */
package app.transfer3;

import java.io.File;

import files.ArchiveWriter;
import app.proxy.StorageLock;
import app.share3.CacheDatabase;

public class PathItem extends SourceItem {

    public String rootPath;
    /**
     * Built once in the constructor; existence and type are checked again on every call.
     */
    public File rootFile;

    public PathItem(String p) {
        rootPath = p;
        rootFile = new File(p);
    }

    @Override
    public ItemDescriptor buildTask() {
        if (!rootFile.exists()) {
            return null;
        }

        if (rootFile.isFile()) {
            ItemDescriptor task = newTask();
            task.size = rootFile.length();
            task.kind = 0;
            task.title = rootFile.getName();
            // Unlike FileItem, the URI is built from the file alone, with no hash.
            task.uri = StorageLock.fileUri(rootFile);

            return task;
        } else {
            String sessionId = CacheDatabase.newTempPath();

            ArchiveWriter writer = new ArchiveWriter(sessionId);
            if (!writer.open()) {
                return null;
            }

            // listFiles returns null when the directory cannot be listed; the archive is then left
            // empty but still becomes a task.
            File[] children = rootFile.listFiles();
            if (children != null) {
                for (File dd : children) {
                    addFile(dd, writer);
                }
            }

            writer.close();

            ItemDescriptor task = newTask();
            task.uri = StorageLock.fileUri(rootFile);
            task.title = rootFile.getName();
            task.category = 1;
            task.kind = 0;
            task.size = writer.getSize();
            task.version = writer.getVersion();

            task.sessionId = sessionId;

            return task;
        }
    }

    @Override
    public ItemInfo getInfo() {
        if (rootFile.exists()) {
            ItemInfo it = new ItemInfo();
            it.name = rootFile.getName();
            it.id = StorageLock.fileUri(rootFile);
            it.isDirectory = rootFile.isDirectory();
            return it;
        }

        return null;
    }

    @Override
    public void writeTo(ArchiveWriter writer) {
        // writeTo passes the root itself, so a directory root gets its own entry ahead of its
        // children, unlike in buildTask.
        if (rootFile.exists()) {
            addFile(rootFile, writer);
        }
    }

    /**
     * A file is added with its URI and length. A directory gets an entry with a null URI and
     * length -1, and then its children are visited depth first.
     */
    public final void addFile(File file, ArchiveWriter writer) {
        if (file.isFile()) {
            writer.addFile(StorageLock.fileUri(file), toRelativePath(file), file.length());
        } else {
            writer.addFile(null, toRelativePath(file), -1);

            File[] children = file.listFiles();

            if (children != null) {
                for (File dd : children) {
                    addFile(dd, writer);
                }
            }
        }
    }

    /**
     * Example: with root /data/x, the path /data/x/y/z.txt gives /y/z.txt and the root itself
     * gives /x. A shorter path is returned whole, since only lengths are compared.
     */
    public final String toRelativePath(File file) {
        String absPath = file.getAbsolutePath();
        int rootLength = rootFile.getAbsolutePath().length();

        if (absPath.length() == rootLength) {
            return File.separator + file.getName();
        } else if (absPath.length() > rootLength) {
            return absPath.substring(rootLength);
        } else {
            return absPath;
        }
    }
}
