/*
 * Checks the app's Glide registration for package icons. A pkg: model must be routed first to
 * ApkIconModelLoader and decode to the installed app icon, while an unknown package must end the
 * request with a failure. Both loads go through submit and the local await helper.
 */
package com.jalnevo.xshare.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class CustomGlideModuleTest {
    /**
     * Waits up to 10 seconds for a Glide future, idling the main looper each round so work posted
     * there can run. get then returns the result, or throws ExecutionException for a failed load.
     */
    private static <T> T await(FutureTarget<T> future) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("load did not finish", future.isDone());
        return future.get();
    }

    /** Glide loads the app's module: a "pkg:" model goes to ApkIconModelLoader and gives the icon. */
    @Test
    public void packageIconModelLoadsThroughAppModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A solid red 48 by 48 icon lets the size and one center pixel identify it after decoding.
        Bitmap installed = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        installed.eraseColor(Color.RED);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.other",
                new BitmapDrawable(context.getResources(), installed));
        String model = "pkg:com.example.other";
        List<ModelLoader<String, ?>> loaders = Glide.get(context).getRegistry().getModelLoaders(model);
        // The custom loader must be the first one returned for the model, ahead of any other
        // loader that could take a string.
        assertTrue(loaders.get(0) instanceof ApkIconModelLoader);

        Bitmap icon = await(Glide.with(context).asBitmap().load(model).submit());
        assertEquals(48, icon.getWidth());
        // Pixel (24, 24) is the center of the 48 by 48 icon.
        assertEquals(Color.RED, icon.getPixel(24, 24));
    }

    /** An icon that can't be read ends the request with a failure instead of leaving it open. */
    @Test
    public void unknownPackageFailsTheLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No icon is registered for this package in the shadow package manager.
        FutureTarget<Bitmap> future = Glide.with(context).asBitmap().load("pkg:no.such.package").submit();
        try {
            await(future);
            fail("expected the load to fail");
        } catch (ExecutionException expected) {
            // The failure must come from the load itself, not from a cancellation.
            assertFalse(future.isCancelled());
        }
    }
}
