/*
 * Adds to BaseItem the two calls that archive builders use: getInfo for an entry's name, id and
 * directory flag, and writeTo for its contents.
 */
package app.transfer3;

import files.ArchiveWriter;

public abstract class SourceItem extends BaseItem {

    public static class ItemInfo {
        public String name;
        public String id;

        public boolean isDirectory;
    }

    public abstract ItemInfo getInfo();

    public abstract void writeTo(ArchiveWriter writer);
}
