package app.image;

import android.graphics.drawable.Drawable;

import java.io.File;

import callback.ResourceCallback;
import app.request.Request;
import target.ImageTarget;
import target.SizeReadyCallback;

/**
 * Every callback is a no-op and no request is ever stored, so getRequest() always returns null.
 */
public class FileTarget implements ImageTarget<File> {
    @Override
    public void onLoadStarted(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(File resource, ResourceCallback<? super File> callback) {

    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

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
    public void removeSizeCallback(SizeReadyCallback cb) {

    }
}
