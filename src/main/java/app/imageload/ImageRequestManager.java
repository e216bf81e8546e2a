/*
 * Specializes Glide's RequestManager so every request builder it hands out is a
 * GlideRequestBuilder and every stored default option set is a GlideRequestOptions. as(Class) is
 * the one place builders are constructed; the typed asX and load overrides only narrow the return
 * type of the superclass calls, which route through as(Class).
 */
package app.imageload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jalnevo.xshare.glide.GlideRequestBuilder;
import com.jalnevo.xshare.glide.GlideRequestOptions;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class ImageRequestManager extends RequestManager {

	public ImageRequestManager(Glide runtime, Lifecycle lifecycle,
			RequestManagerTreeNode treeNode, Context context) {
		super(runtime, lifecycle, treeNode, context);
	}

	@Override
	public <ResourceType> GlideRequestBuilder<ResourceType> as(
			Class<ResourceType> resourceClass) {
		return new GlideRequestBuilder<ResourceType>(glide, this,
				resourceClass, context);
	}

	/**
	 * The cast holds because the superclass builds this through as(Class), overridden above; the
	 * same reasoning covers the casts below.
	 */
	@Override
	public GlideRequestBuilder<Bitmap> asBitmap() {
		return (GlideRequestBuilder<Bitmap>) super.asBitmap();
	}

	@Override
	public GlideRequestBuilder<Drawable> asDrawable() {
		return (GlideRequestBuilder<Drawable>) super.asDrawable();
	}

	@Override
	public GlideRequestBuilder<GifDrawable> asGif() {
		return (GlideRequestBuilder<GifDrawable>) super.asGif();
	}

	@Override
	public GlideRequestBuilder<File> asFile() {
		return (GlideRequestBuilder<File>) super.asFile();
	}

	@Override
	public GlideRequestBuilder<Drawable> load(String string) {
		return (GlideRequestBuilder<Drawable>) super.load(string);
	}

	@Override
	public void setRequestOptions(RequestOptions requestOptions) {
		// Options of any other type are applied onto a fresh GlideRequestOptions, so the stored
		// options always keep that subtype.
		if (requestOptions instanceof GlideRequestOptions) {
			super.setRequestOptions(requestOptions);
		} else {
			super.setRequestOptions(new GlideRequestOptions()
					.apply(requestOptions));
		}
	}
}
