package com.jalnevo.xshare.walle;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Reads the channel written into the APK's zip comment.
 */
final class FileUtils {
    private FileUtils() {
    }

    /** The zip comment of the file, or null when it has none. */
    static String readComment(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getComment();
        }
    }
}
