package files;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the .tree index written by ArchiveWriter, one entry at a time.
 */
public class ArchiveReader {
    public static final int TYPE_LIST_START = 1;
    public static final int TYPE_LIST_END = 2;
    public static final int TYPE_DIR_START = 3;
    public static final int TYPE_DIR_END = 4;
    public static final int TYPE_ITEM_START = 5;
    public static final int TYPE_ITEM_END = 6;
    public static final int TYPE_CHUNK = 100;

    public final String path;
    public DataInputStream in;

    public ArchiveReader(String path) {
        this.path = path;
    }

    public static class Entry {
        public int type;
        public Object payload;
    }

    public static class FileStartEntry {
        public String name;

        public String getName() {
            return name;
        }
    }

    public static class NameEntry {
        public String name;
    }

    public static class DirEntry {
        public String id;
        public String name;
        public String parentPath;
        public boolean recursive;
    }

    public static class ChunkEntry {
        /** The uri to request from the sender; null for a folder. */
        public String path;
        /** Bytes of the file, -1 for a folder. */
        public long size;
        public String prefix;
        public String fileName;

        /** Path to create, relative to the current folder. */
        public String getFileName() {
            return fileName;
        }

        public boolean isDirectory() {
            return size < 0;
        }
    }

    public boolean open() {
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The next entry, or null at the end of the index (or where it is cut short). */
    public Entry next() {
        try {
            int type;
            try {
                type = in.readUnsignedByte();
            } catch (EOFException end) {
                return null;
            }
            Entry entry = new Entry();
            entry.type = type;
            switch (type) {
                case TYPE_LIST_START:
                    FileStartEntry start = new FileStartEntry();
                    start.name = readString();
                    entry.payload = start;
                    break;
                case TYPE_DIR_START:
                    NameEntry dir = new NameEntry();
                    dir.name = readString();
                    entry.payload = dir;
                    break;
                case TYPE_ITEM_START:
                    DirEntry item = new DirEntry();
                    item.id = readString();
                    item.name = readString();
                    item.parentPath = readString();
                    item.recursive = in.readBoolean();
                    entry.payload = item;
                    break;
                case TYPE_CHUNK:
                    ChunkEntry chunk = new ChunkEntry();
                    chunk.prefix = readString();
                    chunk.path = readString();
                    chunk.fileName = readString();
                    chunk.size = in.readLong();
                    entry.payload = chunk;
                    break;
                case TYPE_LIST_END:
                case TYPE_DIR_END:
                case TYPE_ITEM_END:
                    break;
                default:
                    return null;
            }
            return entry;
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            in = null;
        }
    }

    private String readString() throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
