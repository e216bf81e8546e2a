/*
 * Checks that DataUriModelLoader claims data: URIs but not pkg: models, and that its fetcher
 * decodes the base64 payload into a ByteBuffer.
 */
package com.jalnevo.xshare.glide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DataUriModelLoaderTest {
    @Test
    public void decodesBase64PayloadOfDataUri() {
        DataUriModelLoader loader = new DataUriModelLoader();
        // The payload is four bytes once decoded, matched against the array at the end.
        String model = "data:image/png;base64,AAEC/w==";
        assertTrue(loader.handles(model));
        assertFalse(loader.handles("pkg:com.example"));

        AtomicReference<ByteBuffer> data = new AtomicReference<>();
        // The fetcher is called directly at a 10 by 10 size, and the callback stores the buffer or
        // turns a failure into an assertion error. Reading data right after the call relies on the
        // fetcher calling back before loadData returns; a later callback would leave it null.
        loader.buildLoadData(model, 10, 10, new Options()).fetcher.loadData(Priority.NORMAL,
                new DataFetcher.DataCallback<ByteBuffer>() {
                    @Override
                    public void onDataReady(ByteBuffer buffer) {
                        data.set(buffer);
                    }

                    @Override
                    public void onLoadFailed(Exception e) {
                        throw new AssertionError(e);
                    }
                });

        ByteBuffer buffer = data.get();
        // Copies only the bytes remaining from the buffer's position, so the comparison covers
        // exactly what the fetcher delivered.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, bytes);
    }
}
