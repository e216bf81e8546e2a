package app.image;

import android.content.Context;

import java.io.File;

import cache.CacheKeyGenerator;
import cache.ImageRequest;
import disk.DiskLruCache;
import loader.ImageLoader;
import app.key.EmptySignature;
import source.FileSource;

public class ImageCacheUtil {

    public static void clearMemory(Context context) {
        ImageLoader.get(context.getApplicationContext()).clearMemory();
    }

    /**
     * Looks up a url in the disk cache without loading it. Returns null on a miss and on any
     * exception.
     */
    public static File getDiskCacheFile(Context context, String url) {
        final String DIR_NAME = "image_manager_disk_cache";
        // 1024 * 1024 * 250 = 262,144,000 bytes, which still fits in int arithmetic before
        // widening to long.
        final long maxSize = 1024 * 1024 * 250;

        try {
            EmptySignature signature = EmptySignature.getInstance();
            FileSource fileSource = new FileSource(url);
            ImageRequest imageRequest = new ImageRequest(fileSource, signature);

            CacheKeyGenerator cacheKeyGenerator = new CacheKeyGenerator();
            // Key comes from the url with EmptySignature, so any other signature gives a different
            // key.
            String key = cacheKeyGenerator.getKey(imageRequest);
            DiskLruCache mDiskCache = DiskLruCache.open(new File(context.getExternalCacheDir(), DIR_NAME), 1, 1, maxSize);
            DiskLruCache.CacheEntry entry = mDiskCache.get(key);

            if (entry != null) {
                // Takes the entry's first file, matching the value count of 1 passed to open.
                return entry.getFile(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
