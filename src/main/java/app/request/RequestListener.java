package app.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import target.ImageTarget;

/**
 * Receives a load's success or failure together with the model and target it was for.
 */
public interface RequestListener<R> {
    boolean onResourceReady(
            R resource,
            Object model,
            ImageTarget<R> target,
            DataSource dataSource,
            boolean isFirstResource);

    boolean onLoadFailed(
            GlideException e, Object model, ImageTarget<R> target, boolean isFirstResource);
}
