/*
 * Lists the storage roots the app can browse and reports the primary path. The primary volume
 * comes from Environment. Secondary volumes are found by trimming each per-app external files
 * directory back to its volume root. Each result is a StorageVolumeInfo that can later report its
 * own free and total space.
 */
package app.storage;

import android.content.Context;
import android.os.Environment;

import com.jalnevo.xshare.XShareApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes: the primary shared storage and the mounted SD cards.
 */
public class StoragePaths {

    public static String getPrimaryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The primary volume first, then every other mounted volume. Other volumes are found through
     * the app's own folder on each of them ("<volume>/Android/data/<package>/files").
     */
    public static List<StorageVolumeInfo> listStorageVolumes() {
        List<StorageVolumeInfo> volumes = new ArrayList<>();
        String primary = getPrimaryPath();
        // The primary volume is added only while mounted, so a list may come back empty or hold
        // only secondary cards.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            volumes.add(new StorageVolumeInfo(primary, true));
        }
        Context context = XShareApp.appContext;
        if (context == null) {
            return volumes;
        }
        // One entry per volume that has an app-specific directory; entries can be null for volumes
        // that are currently unavailable, hence the null check below.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return volumes;
        }
        for (File dir : dirs) {
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String p = dir.getAbsolutePath();
            // For example "/storage/1234-ABCD/Android/data/pkg/files" gives index 17, so the root
            // is "/storage/1234-ABCD". A missing marker (-1) or one at index 0 leaves no root, and
            // the entry is skipped.
            int i = p.indexOf(File.separator + "Android" + File.separator + "data");
            if (i <= 0) {
                continue;
            }
            String root = p.substring(0, i);
            // The primary volume also has a files directory here; skipping it keeps the primary
            // from appearing twice.
            if (root.equals(primary)) {
                continue;
            }
            volumes.add(new StorageVolumeInfo(root, false));
        }
        return volumes;
    }
}
