package app.request;

import engine.TransformOption;
import load.Key;

public class ImageRequestOptions extends com.bumptech.glide.request.BaseRequestOptions<ImageRequestOptions> {

    /**
     * Each factory starts from fresh options, so results from separate calls never share state.
     */
    public static ImageRequestOptions ofType(Class<?> clazz) {
        return new ImageRequestOptions().decode(clazz);
    }

    public static ImageRequestOptions ofTransformation(TransformOption transformation) {
        return new ImageRequestOptions().e(transformation);
    }

    public static ImageRequestOptions ofSource(Key key) {
        return new ImageRequestOptions().e0(key);
    }
}
