package util;

import android.os.StatFs;

import java.io.File;

/**
 * Free space on the volume that holds a path.
 */
public class SizeUtils {
    /**
     * Bytes available to the app on the volume of path; the nearest existing parent stands in for
     * a path that does not exist (yet). 0 when no part of it exists.
     */
    public static long parseSize(String path) {
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        return new StatFs(file.getPath()).getAvailableBytes();
    }
}
