/*
 * Pairs a volume root with its primary flag and reads that volume's free and total space on demand
 * through StatFs.
 */
package app.storage;

import android.os.StatFs;

/**
 * One mounted storage volume: its root path, whether it is the primary (internal) one, and its
 * space.
 */
public class StorageVolumeInfo {

    public static class StorageStats {
        public long availableBytes;
        public long totalBytes;
    }

    public boolean primary;
    public String path;

    public StorageVolumeInfo(String path, boolean primary) {
        this.path = path;
        this.primary = primary;
    }

    public StorageStats getStorageStats() {
        StorageStats stats = new StorageStats();
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. Both fields then
            // stay 0, so callers see an empty 0-of-0 volume rather than an exception.
            StatFs fs = new StatFs(path);
            stats.availableBytes = fs.getAvailableBytes();
            stats.totalBytes = fs.getTotalBytes();
        } catch (IllegalArgumentException e) {
            // the volume went away: no space to report
        }
        return stats;
    }
}
