/*
 * Callbacks for the end of a load: either a ready resource with its model, target and data source,
 * or a GlideException on failure.
 */
package app.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.target.Target;

public interface RequestListener<R> {
    boolean onResourceReady(
            R resource,
            Object model,
            Target<R> target,
            DataSource dataSource,
            boolean isFirstResource);

    boolean onLoadFailed(
            GlideException e, Object model, Target<R> target, boolean isFirstResource);
}
