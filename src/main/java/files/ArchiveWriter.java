package files;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the .tree index of a folder, set or split APK: a list of typed records that ArchiveReader
 * reads back. getSize() is the sum of the file sizes listed, getVersion() the number of file and
 * folder entries (type 100).
 */
public class ArchiveWriter {
    public final String path;
    public DataOutputStream out;
    public long size;
    public int version;

    public ArchiveWriter(String path) {
        this.path = path;
    }

    public boolean open() {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    public long getSize() {
        return size;
    }

    public int getVersion() {
        return version;
    }

    /** A file (uri to fetch, size in bytes) or, with a null uri and size -1, a folder. */
    public void addFile(String uri, String relPath, long size) {
        addEntry(null, uri, relPath, size);
    }

    /** Like addFile; the prefix goes before the received path in the open listing. */
    public void addEntry(String prefix, String uri, String relPath, long size) {
        try {
            out.writeByte(ArchiveReader.TYPE_CHUNK);
            writeString(prefix);
            writeString(uri);
            writeString(relPath);
            out.writeLong(size);
            version++;
            if (size > 0) {
                this.size += size;
            }
        } catch (IOException ignored) {
        }
    }

    /** Starts a listing file at relPath; the entries up to finish() are listed in it. */
    public void addMarker(String relPath) {
        writeRecord(ArchiveReader.TYPE_LIST_START, relPath);
    }

    public void finish() {
        writeRecord(ArchiveReader.TYPE_LIST_END, null);
    }

    public void beginDir(String name) {
        writeRecord(ArchiveReader.TYPE_DIR_START, name);
    }

    public void endDir() {
        writeRecord(ArchiveReader.TYPE_DIR_END, null);
    }

    /** Starts one item of a set; relativePath is the folder it came from, isDirectory whether it is one. */
    public void addItem(String id, String name, String relativePath, boolean isDirectory) {
        try {
            out.writeByte(ArchiveReader.TYPE_ITEM_START);
            writeString(id);
            writeString(name);
            writeString(relativePath);
            out.writeBoolean(isDirectory);
        } catch (IOException ignored) {
        }
    }

    public void endItem() {
        writeRecord(ArchiveReader.TYPE_ITEM_END, null);
    }

    private void writeRecord(int type, String text) {
        try {
            out.writeByte(type);
            if (type == ArchiveReader.TYPE_LIST_START || type == ArchiveReader.TYPE_DIR_START) {
                writeString(text);
            }
        } catch (IOException ignored) {
        }
    }

    private void writeString(String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }
}
