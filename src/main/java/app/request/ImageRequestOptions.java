/*
 * Static factories that each start from a new Glide options object and apply one setting: a decode
 * class, a disk cache strategy or a signature key.
 */
package app.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;

public class ImageRequestOptions extends com.bumptech.glide.request.BaseRequestOptions<ImageRequestOptions> {

    public static ImageRequestOptions ofType(Class<?> clazz) {
        return new ImageRequestOptions().decode(clazz);
    }

    public static ImageRequestOptions ofTransformation(DiskCacheStrategy transformation) {
        return new ImageRequestOptions().diskCacheStrategy(transformation);
    }

    public static ImageRequestOptions ofSource(Key key) {
        return new ImageRequestOptions().signature(key);
    }
}
