/*
 * Clears Glide's memory cache and looks up an image's file in a disk LRU cache kept under
 * image_cache in the external cache directory. The lookup derives the key from the URL with an
 * empty signature. It opens the cache with version 1, one value per entry and a 250 MiB limit
 * (262,144,000 bytes), then closes it after the read. It returns the entry's file, or null when
 * there is no entry or any exception occurs.
 */
package app.image;

import android.content.Context;

import java.io.File;

import cache.ImageRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

public class ImageCacheUtil {

    public static void clearMemory(Context context) {
        Glide.get(context.getApplicationContext()).clearMemory();
    }

    public static File getDiskCacheFile(Context context, String url) {
        final String DIR_NAME = "image_cache";
        final long maxSize = 1024 * 1024 * 250;

        try {
            EmptySignature signature = EmptySignature.obtain();
            GlideUrl fileSource = new GlideUrl(url);
            ImageRequest imageRequest = new ImageRequest(fileSource, signature);

            SafeKeyGenerator cacheKeyGenerator = new SafeKeyGenerator();
            String key = cacheKeyGenerator.getSafeKey(imageRequest);
            DiskLruCache mDiskCache = DiskLruCache.open(new File(context.getExternalCacheDir(), DIR_NAME), 1, 1, maxSize);
            DiskLruCache.Value entry;
            try {
                entry = mDiskCache.get(key);
            } finally {
                mDiskCache.close();
            }

            if (entry != null) {
                return entry.getFile(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
