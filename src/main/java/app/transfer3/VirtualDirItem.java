/*
 * Represents a directory that exists only in the transfer, made of child source items added
 * through addChild. Its id is a v-dir URI built from virtualId, which is random unless the caller
 * supplies one, so passing the same vid gives the same id each time. buildTask packs all children
 * into an archive by calling writeTo. writeTo skips any child whose getInfo returns null.
 */
package app.transfer3;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import files.ArchiveWriter;
import app.share3.CacheDatabase;

public class VirtualDirItem extends SourceItem {

    public int ownerId;
    public String displayName;
    public String virtualId;

    public List<SourceItem> children = new LinkedList<>();

    public VirtualDirItem(String name, int ownerId, String vid) {
        displayName = name;
        this.ownerId = ownerId;

        if (TextUtils.isEmpty(vid)) {
            virtualId = UUID.randomUUID().toString();
        } else {
            virtualId = vid;
        }
    }

    @Override
    public ItemDescriptor buildTask() {
        String sessionId = CacheDatabase.newTempPath();

        ArchiveWriter writer = new ArchiveWriter(sessionId);
        if (!writer.open()) {
            return null;
        }

        // As in writeTo, directory children are written with beginDir and endDir framing.
        writeTo(writer);

        writer.close();

        ItemDescriptor task = newTask();
        // Category 1 is shared with the directory archives from PathItem and DocumentTreeItem; the
        // owner id is used as kind.
        task.uri = "v-dir://" + virtualId;
        task.title = displayName;
        task.category = 1;
        task.kind = ownerId;
        task.size = writer.getSize();
        task.version = writer.getVersion();

        task.sessionId = sessionId;

        return task;
    }

    @Override
    public ItemInfo getInfo() {
        ItemInfo it = new ItemInfo();
        it.isDirectory = true;
        it.name = displayName;
        it.id = "v-dir://" + virtualId;

        return it;
    }

    /**
     * Children are written in insertion order, and nested VirtualDirItems recurse through this
     * method. Each child's getInfo is called only for its name and directory flag.
     */
    @Override
    public void writeTo(ArchiveWriter writer) {
        for (SourceItem item : children) {
            ItemInfo info = item.getInfo();

            if (info != null) {
                if (info.isDirectory) {
                    writer.beginDir(info.name);
                }

                item.writeTo(writer);

                if (info.isDirectory) {
                    writer.endDir();
                }
            }
        }
    }

    /**
     * There is no duplicate check, so adding the same item twice writes it twice.
     */
    public void addChild(SourceItem item) {
        children.add(item);
    }
}
