package app.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.load.engine.Resource;

/** A callback that will be notified when a resource load completes. */
public interface ResourceCallback {
    /**
     * The flag reports whether the resource was found under an alternate cache key.
     */
    void onResourceReady(Resource<?> resource, DataSource dataSource, boolean isLoadedFromAlternateCacheKey);

    void onLoadFailed(GlideException e);

    Object getLock();
}
