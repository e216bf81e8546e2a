/*
 * Small file helpers for saving images: creating a path's missing parent directories and copying a
 * file byte for byte.
 */
package app.image.save;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for saving images.
 */
public class FileUtils {
    /** Creates the parent directories of filePath. */
    public static void preparePath(String filePath) {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked, so a failure shows up only when the file is
            // written later.
            parent.mkdirs();
        }
    }

    /** Copies src to dir/name; false when it fails. */
    public static boolean copyFile(File src, String dir, String name) {
        // try-with-resources closes both streams on every path. An existing target is overwritten,
        // and a failure partway can leave a partial copy behind while returning false.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
