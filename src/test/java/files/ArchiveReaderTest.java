/*
 * Round-trip test of the .tree index. One file is written with every kind of record ArchiveWriter
 * offers, then read back with ArchiveReader, checking each next call for its type code, payload
 * class and fields. Records nest: addItem opens an item closed by endItem, beginDir opens a dir
 * closed by endDir, and finish writes the closing record, after which next gives null. A second
 * test shows that open answers false for a missing file instead of throwing.
 */
package files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The .tree index: what ArchiveWriter writes, ArchiveReader gives back in order. */
public class ArchiveReaderTest {

    @Test
    public void roundTripKeepsEntriesAndCountsOnlyFileBytes() throws Exception {
        File tree = Files.createTempFile("index", ".tree").toFile();
        try {
            ArchiveWriter writer = new ArchiveWriter(tree.getAbsolutePath());
            assertTrue(writer.open());
            writer.addItem("file:///sdcard/DCIM", "DCIM", "Pictures", true);
            // A null path with size -1 makes a directory entry, which reads back with path null
            // and isDirectory true.
            writer.addFile(null, "/Camera", -1);
            writer.addFile("file:///sdcard/DCIM/Camera/a.jpg", "/Camera/a.jpg", 1200);
            writer.beginDir("Inner");
            writer.endDir();
            writer.endItem();
            writer.addMarker("/.SAL_Store");
            writer.addEntry("base|", "package://p?v=3", "/base.apk", 5000);
            writer.finish();
            writer.close();
            // 6200 is 1200 from a.jpg plus 5000 from base.apk; the -1 of the directory is not
            // added.
            assertEquals(6200, writer.getSize());
            assertEquals(3, writer.getVersion());

            ArchiveReader reader = new ArchiveReader(tree.getAbsolutePath());
            assertTrue(reader.open());
            ArchiveReader.Entry e = reader.next();
            // Type 5 is the item record from addItem; its payload is a DirEntry.
            assertEquals(5, e.type);
            ArchiveReader.DirEntry item = (ArchiveReader.DirEntry) e.payload;
            assertEquals("file:///sdcard/DCIM", item.id);
            assertEquals("DCIM", item.name);
            assertEquals("Pictures", item.parentPath);
            assertTrue(item.recursive);
            ArchiveReader.ChunkEntry dir = (ArchiveReader.ChunkEntry) reader.next().payload;
            assertNull(dir.path);
            assertEquals("/Camera", dir.getFileName());
            assertTrue(dir.isDirectory());
            ArchiveReader.ChunkEntry file = (ArchiveReader.ChunkEntry) reader.next().payload;
            assertEquals("file:///sdcard/DCIM/Camera/a.jpg", file.path);
            assertEquals("/Camera/a.jpg", file.getFileName());
            assertEquals(1200, file.size);
            // Only addEntry sets a prefix; addFile leaves it null.
            assertNull(file.prefix);
            assertFalse(file.isDirectory());
            assertEquals("Inner", ((ArchiveReader.NameEntry) reader.next().payload).name);
            // 4 is the record endDir writes.
            assertEquals(4, reader.next().type);
            // 6 is the record endItem writes.
            assertEquals(6, reader.next().type);
            assertEquals("/.SAL_Store", ((ArchiveReader.FileStartEntry) reader.next().payload).getName());
            assertEquals("base|", ((ArchiveReader.ChunkEntry) reader.next().payload).prefix);
            // 2 is the closing record from finish; after it, next gives null.
            assertEquals(2, reader.next().type);
            assertNull(reader.next());
            reader.close();
        } finally {
            // Runs even when an assert fails, so no temp index is left behind.
            tree.delete();
        }
    }

    @Test
    public void missingIndexDoesNotOpen() {
        assertFalse(new ArchiveReader("/nonexistent/dir/x.tree").open());
    }
}
