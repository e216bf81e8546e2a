/*
 * Groups several source items into one transfer, which is always packed as an archive. buildTask
 * asks each entry for its info and skips entries that return null. Each remaining entry's own
 * output is framed by addItem and endItem, together with its relative path. The task gets a fresh
 * push-set URI, category 2 and the owner id as its kind.
 */
package app.transfer3;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import files.ArchiveWriter;
import app.share3.CacheDatabase;

public class ItemSet extends BaseItem {

    public int ownerId;
    public String displayName;

    public List<ItemSetEntry> items = new LinkedList<>();

    public ItemSet(String name, int ownerId) {
        this.ownerId = ownerId;

        // A null or empty name becomes an empty title.
        if (TextUtils.isEmpty(name)) {
            displayName = "";
        } else {
            displayName = name;
        }
    }

    @Override
    public ItemDescriptor buildTask() {
        String sessionId = CacheDatabase.newTempPath();

        ArchiveWriter writer = new ArchiveWriter(sessionId);
        if (!writer.open()) {
            return null;
        }

        for (ItemSetEntry entry : items) {
            SourceItem.ItemInfo info = entry.source.getInfo();

            if (info != null) {
                writer.addItem(info.id, info.name, entry.relativePath, info.isDirectory);
                entry.source.writeTo(writer);
                writer.endItem();
            }
        }

        writer.close();

        ItemDescriptor task = newTask();
        // A random URI is made on each call, so building the same set twice gives two different
        // URIs.
        task.uri = "push-set://" + UUID.randomUUID().toString();
        task.title = displayName;
        task.category = 2;
        task.kind = ownerId;
        task.size = writer.getSize();
        task.version = writer.getVersion();

        task.sessionId = sessionId;

        return task;
    }

    /**
     * Adding another set flattens it by copying its entries, which ignores relativePath; the entry
     * objects themselves are shared. Any other item must be a SourceItem, or the cast throws
     * ClassCastException.
     */
    public void add(BaseItem item, String relativePath) {
        if (item instanceof ItemSet) {
            ItemSet other = (ItemSet) item;

            items.addAll(other.items);
        } else {
            items.add(new ItemSetEntry((SourceItem) item, relativePath));
        }
    }

    public int size() {
        return items.size();
    }

    public static class ItemSetEntry {
        public SourceItem source;
        public String relativePath;

        public ItemSetEntry(SourceItem item, String relPath) {
            source = item;
            relativePath = relPath;
        }
    }
}
