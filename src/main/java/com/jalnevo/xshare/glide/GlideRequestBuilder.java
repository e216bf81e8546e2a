/*
 * Narrows the return type of RequestBuilder's chained setters, so a chain started on this builder
 * keeps the GlideRequestBuilder type to the end. Every override only delegates to the superclass
 * and casts its result. Each cast relies on the superclass returning this builder or a copy with
 * the same runtime class.
 */
package com.jalnevo.xshare.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * The Glide extension of {@link RequestBuilder}.
 *
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
   /**
    * Arguments pass unchanged to RequestBuilder, where transcodeClass fixes the type the finished
    * request delivers.
    */
   public GlideRequestBuilder(Glide glide, RequestManager requestManager,
         Class<TranscodeType> transcodeClass, Context context) {
      super(glide, requestManager, transcodeClass, context);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> addListener(
         RequestListener<TranscodeType> requestListener) {
      // Adds to any listeners already set, whereas listener replaces them.
      return (GlideRequestBuilder<TranscodeType>)super.addListener(requestListener);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> other) {
      return (GlideRequestBuilder<TranscodeType>)super.apply(other);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> clone() {
      // The copy keeps this subclass, so later changes to it leave this builder untouched.
      return (GlideRequestBuilder<TranscodeType>)super.clone();
   }

   @Override
   public GlideRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
      return (GlideRequestBuilder<TranscodeType>)super.decode(decodeClass);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
      return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
      return (GlideRequestBuilder<TranscodeType>)super.downsample(strategy);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> error(int value) {
      // Takes a drawable resource id shown when the load fails; placeholder takes one shown while
      // loading.
      return (GlideRequestBuilder<TranscodeType>)super.error(value);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
      return (GlideRequestBuilder<TranscodeType>)super.listener(requestListener);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(File file) {
      return (GlideRequestBuilder<TranscodeType>)super.load(file);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(Object object) {
      // Any model type is accepted here; Glide picks a loader by the model's runtime class.
      return (GlideRequestBuilder<TranscodeType>)super.load(object);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> load(String string) {
      // Strings with the "apk:", "pkg:", "apkurl:" or "data:" prefixes reach the loaders
      // registered in CustomGlideModule.
      return (GlideRequestBuilder<TranscodeType>)super.load(string);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
      // Optional transformations are skipped for resource types that have no matching
      // transformation, rather than failing the load.
      return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
   }
   @Override
   public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalCenterInside();
   }

   @Override
   public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalCircleCrop();
   }

   @Override
   public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
      return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
   }

   @Override
   public GlideRequestBuilder<TranscodeType> override(int width, int height) {
      // A fixed target size in pixels, used in place of the view's measured size.
      return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> placeholder(int value) {
      return (GlideRequestBuilder<TranscodeType>)super.placeholder(value);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
      return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
   }

   @Override
   public <Y> GlideRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
      return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> signature(Key key) {
      // The key is mixed into the cache keys, so changing it forces a fresh load of the same
      // model.
      return (GlideRequestBuilder<TranscodeType>)super.signature(key);
   }
   @Override
   public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
      // Glide accepts multipliers from 0 to 1 and scales the target size by it.
      return (GlideRequestBuilder<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean value) {
      return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(value);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
      // Unlike the optional variants, this transformation is required for the load.
      return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
   }

   @Override
   public GlideRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean value) {
      return (GlideRequestBuilder<TranscodeType>)super.useUnlimitedSourceGeneratorsPool(value);
   }
}
