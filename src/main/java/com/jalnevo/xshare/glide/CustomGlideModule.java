/*
 * Sets Glide up for the whole app: a default decode format, a disk cache under the external cache
 * directory, and two custom String loaders for data URIs and for APK or package icons.
 */
package com.jalnevo.xshare.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.nio.ByteBuffer;

@GlideModule
public class CustomGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 设置默认格式
        RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_RGB_565);
        builder.setDefaultRequestOptions(requestOptions);

        //设置磁盘缓存的路径和大小
        String downloadDirectoryPath = context.getExternalCacheDir() + "/image_cache";
        //缓存到自己指定的目录
        builder.setDiskCache(new DiskLruCacheFactory(downloadDirectoryPath, 52428800));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, ByteBuffer.class,
                new DataUriModelLoader.DataUriLoaderFactory());
        // prepend places a loader ahead of those already registered, so this one is asked before
        // the data-URI loader, and both come before Glide's built-in String loaders.
        registry.prepend(String.class, ByteBuffer.class,
                new ApkIconModelLoader.ApkIconLoaderFactory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Only this annotation-processed module configures Glide; no modules are read from the
        // manifest.
        return false;
    }
}
