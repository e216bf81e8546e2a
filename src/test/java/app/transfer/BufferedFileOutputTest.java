/*
 * Checks BufferedFileOutput's start offset: write() opens it on a file at an offset, writes one
 * block, checks that bytesWritten counts from that offset, and closes it. resumesAtOffset appends
 * after an existing part, then restarts the same file from zero.
 */
package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Resuming a partial download at the offset the sender answered with. */
public class BufferedFileOutputTest {

    /**
     * Bytes counting up from from, so content shows position: bytes(0, 150) equals bytes(0, 100)
     * followed by bytes(100, 50).
     */
    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    private static void write(File file, long offset, byte[] data) throws Exception {
        BufferedFileOutput out = new BufferedFileOutput(file, 0, offset);
        out.write(data, 0, data.length);
        // bytesWritten includes the offset: 100 + 50 = 150 in the resume case.
        assertEquals(offset + data.length, out.bytesWritten);
        out.close();
    }

    @Test
    public void resumesAtOffset() throws Exception {
        File file = Files.createTempFile("part", ".tmp").toFile();
        try {
            // the partial file holds bytes 0..99: the rest is appended
            Files.write(file.toPath(), bytes(0, 100));
            write(file, 100, bytes(100, 50));
            assertArrayEquals(bytes(0, 150), Files.readAllBytes(file.toPath()));

            // offset 0 starts over
            write(file, 0, bytes(1, 10));
            // The file ends after the 10 new bytes, so the earlier 150-byte content is truncated
            // rather than overwritten in place.
            assertArrayEquals(bytes(1, 10), Files.readAllBytes(file.toPath()));
        } finally {
            file.delete();
        }
    }
}
