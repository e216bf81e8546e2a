/*
 * Finds an image's type from its file content by decoding the bounds only, so no pixels are
 * loaded.
 */
package app.image.save;

import android.content.Context;
import android.graphics.BitmapFactory;

/**
 * Tells the image type of a file from its content (Glide's cache files have no extension).
 */
public class ImageTypes {
    /**
     * Returns the extension for the image's type ("png", "jpeg", "gif", "webp", ...), taken from
     * the decoder's MIME type; "jpeg" when the type can't be read.
     */
    public static String getExtension(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        if (mime == null || !mime.startsWith("image/")) {
            return "jpeg";
        }
        // For example, "image/png" gives "png". A file that cannot be decoded leaves outMimeType
        // null and gets the fallback above.
        return mime.substring("image/".length());
    }
}
