/*
 * Turns a document URI into a transfer descriptor or archive entries. The node is resolved once
 * and cached in cachedNode, which buildTask, getInfo and writeTo share. A single file becomes a
 * descriptor pointing at a proxied URI. A directory is walked recursively into an ArchiveWriter,
 * and the descriptor records the archive's size, version and session id. Archive paths are made
 * relative to the resolved root node's path, so relativePathOf needs cachedNode to be set first.
 */
package app.transfer3;

import android.net.Uri;

import java.io.File;

import files.ArchiveWriter;
import files.FileNode;
import app.proxy.StorageLock;
import app.share3.CacheDatabase;
import app.transfer2.TransferService;

public class DocumentTreeItem extends SourceItem {

    public Uri uri;
    public FileNode cachedNode;

    public DocumentTreeItem(Uri uri) {
        this.uri = uri;
    }

    @Override
    public ItemDescriptor buildTask() {
        // Resolution is lazy and is repeated until it succeeds, so a null result is retried on the
        // next call.
        if (cachedNode == null) {
            cachedNode = FileNode.resolve(uri, TransferService.getContext());
        }

        FileNode node = cachedNode;

        if (node == null) {
            // An unresolvable URI yields no task, so callers must handle null.
            return null;
        }

        if (!node.isDirectory) {
            ItemDescriptor task = newTask();
            task.size = node.length;
            task.kind = 0;
            task.title = node.name;
            task.uri = StorageLock.proxyUri(uri, node.documentId);

            return task;
        } else {
            // A directory is packed into an archive keyed by a fresh session id, which is also
            // stored on the descriptor as sessionId.
            String sessionId = CacheDatabase.newTempPath();

            ArchiveWriter writer = new ArchiveWriter(sessionId);
            // If the archive cannot be opened, the whole directory is dropped and null is
            // returned.
            if (!writer.open()) {
                return null;
            }

            // Only the root's children are added, not the root itself, so entry paths start below
            // the root. For example, with root /a/b, the child /a/b/c.txt becomes /c.txt.
            for (FileNode dd : FileNode.listChildren(uri, TransferService.getContext())) {
                addNode(dd, writer);
            }

            writer.close();

            ItemDescriptor task = newTask();
            task.uri = StorageLock.proxyUri(uri, cachedNode.documentId);
            task.title = cachedNode.name;
            // Category 1 marks the directory-archive case, as in PathItem and VirtualDirItem; the
            // single-file branch leaves category at its default of 0.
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
        if (cachedNode == null) {
            cachedNode = FileNode.resolve(uri, TransferService.getContext());
        }

        if (cachedNode != null) {
            ItemInfo it = new ItemInfo();
            it.name = cachedNode.name;
            it.id = StorageLock.proxyUri(uri, cachedNode.documentId);
            it.isDirectory = cachedNode.isDirectory;
            return it;
        }

        return null;
    }

    /**
     * Unlike buildTask, this passes the root node itself to addNode, so a directory root also gets
     * its own marker entry.
     */
    @Override
    public void writeTo(ArchiveWriter writer) {
        if (cachedNode == null) {
            cachedNode = FileNode.resolve(uri, TransferService.getContext());
        }

        if (cachedNode != null) {
            addNode(cachedNode, writer);
        }
    }

    /**
     * Files are added with a proxied URI and their length. A directory is added with a null URI
     * and length -1, and then its children are visited depth first through listChildren.
     */
    public final void addNode(FileNode node, ArchiveWriter writer) {
        if (!node.isDirectory) {
            writer.addFile(StorageLock.proxyUri(node.uri, node.documentId), relativePathOf(node), node.length);
        } else {
            writer.addFile(null, relativePathOf(node), -1);

            for (FileNode dd : FileNode.listChildren(node.uri, TransferService.getContext())) {
                addNode(dd, writer);
            }
        }
    }

    /**
     * Example: with root path /a/b, the node /a/b/c/d.txt gives /c/d.txt, the root itself gives /b
     * from its name, and a shorter path is returned whole. Only lengths are compared, not
     * prefixes.
     */
    public final String relativePathOf(FileNode node) {
        String root = cachedNode.path;

        if (node.path.length() == root.length()) {
            return File.separator + node.name;
        } else if (node.path.length() > root.length()) {
            return node.path.substring(root.length());
        } else {
            return node.path;
        }
    }
}
