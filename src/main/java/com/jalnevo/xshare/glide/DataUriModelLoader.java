/*
 * Decodes "data:" URI strings for Glide. The loader claims strings with that prefix, and its
 * fetcher takes everything after the first comma and Base64-decodes it. It hands back the raw
 * bytes, and image decoding is left to Glide.
 */
package com.jalnevo.xshare.glide;

import android.util.Base64;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.nio.ByteBuffer;

import okhttp3.Call;

/**
 * A ModelLoader for reading base64 encoded "data:" URIs.
 */
public class DataUriModelLoader implements ModelLoader<String, ByteBuffer> {
    @Override
    public LoadData<ByteBuffer> buildLoadData(String model, int width, int height, Options options) {
        // The whole URI is the key, so the same payload under different headers gets separate
        // keys.
        return new LoadData<ByteBuffer>(new ObjectKey(model), new DataUriFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        return model.startsWith("data:");
    }

    public static class DataUriLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {

        @Override
        public ModelLoader<String, ByteBuffer> build(
                MultiModelLoaderFactory multiFactory) {
            return new DataUriModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public static class DataUriFetcher implements DataFetcher<ByteBuffer> {

        public final String source;
        public Call call;

        public DataUriFetcher(String source) {
            this.source = source;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super ByteBuffer> callback) {
            // Decoding runs synchronously; the media type and any ";base64" marker are not
            // checked, so the payload is always treated as Base64.
            String base64 = getBase64Payload();
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            callback.onDataReady(ByteBuffer.wrap(decode));
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        public final String getBase64Payload() {
            // For "data:image/png;base64,AAAA" the comma is at index 21, so the payload is "AAAA".
            // Without a comma indexOf gives -1 and the whole string, prefix included, is returned.
            int commaIndex = source.indexOf(',');
            String base64 = source.substring(commaIndex + 1);
            return base64;
        }

        @Override
        public void cancel() {
            Call call = this.call;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public DataSource getDataSource() {
            // Reported as REMOTE, so Glide's disk cache strategies handle the decoded bytes like
            // downloaded data.
            return DataSource.REMOTE;
        }
    }
}
