package resources;

import com.jalnevo.xshare.R;

/**
 * The image saver's messages (res/values/strings_utils.xml).
 */
public class StringIds {
    public static final int image_saved = R.string.image_saved;
    public static final int image_error_saving = R.string.image_error_saving;
    public static final int loading_image = R.string.loading_image;
}
