/*
 * Narrows the return type of RequestOptions's chained setters, so a chain on GlideRequestOptions
 * keeps that type wherever this subclass is expected. Each override delegates and casts. The cast
 * relies on the superclass returning this object or a copy of the same runtime class, which, as
 * the class is final, cannot be a further subclass.
 */
package com.jalnevo.xshare.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The Glide extension of {@link RequestOptions}.
 */
public final class GlideRequestOptions extends RequestOptions {
   @Override
   public GlideRequestOptions optionalFitCenter() {
      return (GlideRequestOptions)super.optionalFitCenter();
   }

   @Override
   public GlideRequestOptions override(int width, int height) {
      // Sizes are in pixels and replace the target's measured size.
      return (GlideRequestOptions)super.override(width, height);
   }

   @Override
   public GlideRequestOptions placeholder(int value) {
      return (GlideRequestOptions)super.placeholder(value);
   }

   @Override
   public GlideRequestOptions priority(Priority priority) {
      return (GlideRequestOptions)super.priority(priority);
   }

   @Override
   public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
      // Stores a value for an Option; loaders and decoders can read it back from the Options they
      // receive.
      return (GlideRequestOptions)super.set(option, value);
   }

   @Override
   public GlideRequestOptions signature(Key key) {
      return (GlideRequestOptions)super.signature(key);
   }

   @Override
   public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
      return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
   }

   @Override
   public GlideRequestOptions skipMemoryCache(boolean value) {
      return (GlideRequestOptions)super.skipMemoryCache(value);
   }

   @Override
   public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
      return (GlideRequestOptions)super.transform(transformation);
   }

   @Override
   public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean value) {
      return (GlideRequestOptions)super.useUnlimitedSourceGeneratorsPool(value);
   }

   @Override
   public GlideRequestOptions apply(BaseRequestOptions<?> other) {
      // Merges other into these options, and values explicitly set in other overwrite the ones
      // here.
      return (GlideRequestOptions)super.apply(other);
   }

   @Override
   public GlideRequestOptions autoClone() {
      // After autoClone, each further change is made on a clone, so the original options stay as
      // they were.
      return (GlideRequestOptions)super.autoClone();
   }

   @Override
   public GlideRequestOptions clone() {
      return (GlideRequestOptions)super.clone();
   }

   @Override
   public GlideRequestOptions decode(Class<?> decodeClass) {
      return (GlideRequestOptions)super.decode(decodeClass);
   }

   @Override
   public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
      return (GlideRequestOptions)super.diskCacheStrategy(strategy);
   }

   @Override
   public GlideRequestOptions downsample(DownsampleStrategy strategy) {
      return (GlideRequestOptions)super.downsample(strategy);
   }

   @Override
   public GlideRequestOptions error(int value) {
      return (GlideRequestOptions)super.error(value);
   }

   @Override
   public GlideRequestOptions format(DecodeFormat format) {
      // Sets the preferred bitmap config for decoded images.
      return (GlideRequestOptions)super.format(format);
   }

   @Override
   public GlideRequestOptions optionalCenterCrop() {
      return (GlideRequestOptions)super.optionalCenterCrop();
   }

   @Override
   public GlideRequestOptions optionalCenterInside() {
      return (GlideRequestOptions)super.optionalCenterInside();
   }

   @Override
   public GlideRequestOptions optionalCircleCrop() {
      // Crops to a circle only when the resource type supports it.
      return (GlideRequestOptions)super.optionalCircleCrop();
   }
}
