/*
 * A Glide Target for File results that ignores every lifecycle and load callback and keeps no
 * request: setRequest discards its argument and getRequest returns null. getSize answers at once
 * with Integer.MIN_VALUE for both sides, the value Glide uses as Target.SIZE_ORIGINAL, so the file
 * is requested at its original size.
 */
package app.image;

import android.graphics.drawable.Drawable;

import java.io.File;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class FileTarget implements Target<File> {
    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(File resource, Transition<? super File> callback) {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void setRequest(Request request) {

    }

    @Override
    public Request getRequest() {
        return null;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }
}
