/*
 * Exposes a load result both as a Future and as a Glide Target.
 */
package app.request;

import java.util.concurrent.Future;

import com.bumptech.glide.request.target.Target;

public interface RequestFuture<R> extends Future<R>, Target<R> {
}
