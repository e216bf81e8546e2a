/*
 * Turns "apk:", "pkg:" and "apkurl:" model strings into PNG-encoded icon bytes for Glide. The
 * fetcher's loadData splits off the scheme and gets a Bitmap from one of two sources: an installed
 * package, or an archive given by path or content URI. It then compresses the bitmap to PNG for
 * the callback, or reports a failure when no bitmap came back. drawableToBitmap turns icon
 * drawables into bitmaps, and it layers and rounds adaptive icons. The archive fallback stores the
 * app's display metrics and configuration in the fetcher's fields.
 */
package com.jalnevo.xshare.glide;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.jalnevo.xshare.XShareApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import app.link.LinkLog;

import app.util.DimenUtils;

public class ApkIconModelLoader implements ModelLoader<String, ByteBuffer> {
    @Override
    public LoadData<ByteBuffer> buildLoadData(String model, int width, int height, Options options) {
        // The source key is the whole model string, and width, height and options are ignored, so
        // requests of different sizes for one model share a key.
        return new LoadData<ByteBuffer>(new ObjectKey(model), new ApkIconFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        // Prefixes are matched case-sensitively; any other string is left to the other registered
        // String loaders.
        return model.startsWith("apk:") || model.startsWith("pkg:") || model.startsWith("apkurl:");
    }

    public static class ApkIconLoaderFactory implements ModelLoaderFactory<String, ByteBuffer> {

        @Override
        public ModelLoader<String, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
            return new ApkIconModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public static class ApkIconFetcher implements DataFetcher<ByteBuffer> {
        public final String source;
        public Constructor resourceConstructor;
        public Object[] constructorArgs = new Object[3];
        public Object[] addAssetPathArgs = new Object[1];
        /**
         * These two fields are written only by the fallback in loadApkIcon, from the app's own
         * Resources, and are then passed to the archive's Resources constructor.
         */
        public DisplayMetrics displayMetrics;
        public Configuration configuration;

        public ApkIconFetcher(String source) {
            this.source = source;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super ByteBuffer> callback) {
            // split "scheme:" prefix from the rest of the model
            int split = source.indexOf(':');
            String scheme = source.substring(0, split + 1);
            String ssp = source.substring(split + 1);
            Bitmap bitmap;
            if ("apk:".equals(scheme)) {
                bitmap = loadApkIcon(ssp);
            } else if ("pkg:".equals(scheme)) {
                bitmap = loadAppIcon(ssp);
            } else {
                // "apkurl:" and every unmatched scheme take the archive route, which also opens
                // content URIs.
                bitmap = loadApkIcon(ssp);
            }

            if (bitmap != null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bytes = bos.toByteArray();
                    callback.onDataReady(ByteBuffer.wrap(bytes));
                } catch (Exception e) {
                    callback.onLoadFailed(e);
                }
            } else {
                // Each null bitmap, whatever the cause, becomes this one IOException carrying the
                // part of the model after the scheme.
                callback.onLoadFailed(new IOException("error:" + ssp));
            }
        }

        @Override
        public void cleanup() {

        }

        @Override
        public void cancel() {

        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        /**
         * An unknown package name prints the stack trace and gives null, and so does any icon type
         * drawableToBitmap cannot convert.
         */
        public static Bitmap loadAppIcon(String pkg) {
            try {
                PackageManager pm = XShareApp.appContext.getPackageManager();
                Drawable icon = pm.getApplicationIcon(pkg);
                Bitmap iconBmp = drawableToBitmap(icon);
                return iconBmp;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns a copy clipped to a rounded rectangle whose radius is in pixels. The opaque grey
         * rect marks coverage, then SRC_IN keeps source pixels only where that rect was drawn. The
         * grey never shows, the corners end up transparent and the input bitmap is untouched.
         */
        public static Bitmap roundBitmap(Bitmap bitmap, float radius) {
            Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return outputBitmap;
        }

        /**
         * Failures of every kind are logged here rather than thrown: an unparsable archive, no
         * icon, an exception or running out of memory all give null.
         */
        public Bitmap loadApkIcon(String sourcePath) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                Bitmap target;
                PackageManager pm = XShareApp.appContext.getPackageManager();
                // A content URI has no file path, so its read-only descriptor is reached through
                // /proc/self/fd, which getPackageArchiveInfo can open as a path. The descriptor
                // stays open until the finally block, after the icon is read.
                if (sourcePath.startsWith("content")) {
                    parcelFileDescriptor =
                            XShareApp.appContext.getContentResolver().openFileDescriptor(Uri.parse(sourcePath), "r");
                    sourcePath = "/proc/self/fd/" + parcelFileDescriptor.getFd();
                }
                PackageInfo info = pm.getPackageArchiveInfo(sourcePath, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    // Setting publicSourceDir to the archive path lets PackageManager open the
                    // archive's resources when it resolves the icon below.
                    ApplicationInfo appInfo = info.applicationInfo;
                    appInfo.publicSourceDir = sourcePath; //must add this

                    Drawable icon = pm.getApplicationIcon(appInfo);
                    if (null == icon) {
                        // fall back to Resources built on the APK's own assets
                        Resources mAssets = XShareApp.appContext.getResources();
                        displayMetrics = mAssets.getDisplayMetrics();
                        configuration = mAssets.getConfiguration();
                        Class displayClass = displayMetrics.getClass();
                        Class configClass = configuration.getClass();
                        Class asClass = mAssets.getClass();
                        // Resources over the archive are built through reflection. A bare
                        // AssetManager gets the archive path via addAssetPath, then the Resources
                        // constructor taking AssetManager, DisplayMetrics and Configuration wraps
                        // it with the app's current values.
                        Class amClass = Class.forName("android.content.res.AssetManager");
                        Method addPathMethod =
                                amClass.getDeclaredMethod("addAssetPath", String.class);
                        Constructor constructor =
                                asClass.getConstructor(amClass, displayClass, configClass);
                        Object[] resourcesArgs = new Object[3];
                        resourcesArgs[1] = displayMetrics;
                        resourcesArgs[2] = configuration;
                        Object assetManager = amClass.newInstance();
                        addPathMethod.invoke(assetManager, sourcePath);

                        resourcesArgs[0] = assetManager;
                        Resources apkResources =
                                (Resources) constructor.newInstance(resourcesArgs);
                        int resourceId = appInfo.icon;
                        // An icon id of 0 gives null. A drawable that is not a BitmapDrawable
                        // makes the cast throw, which the outer catch logs before null is
                        // returned.
                        if (resourceId != 0) {
                            icon = apkResources.getDrawable(resourceId);
                            target = drawableToBitmap((BitmapDrawable) icon);
                        } else {
                            target = null;
                        }
                    } else {
                        target = drawableToBitmap(icon);
                    }

                    return target;
                }
                return null;
            } catch (Exception e) {
                LinkLog.logWarningException("ApkLoader", "load apk icon", e);
            } catch (OutOfMemoryError e) {
                LinkLog.logWarning("ApkLoader", "outofmemory");
            } finally {
                // This runs on every path, early returns included, so a descriptor opened for a
                // content URI is closed each time.
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Returns a BitmapDrawable's own bitmap unrounded, a rendered and rounded bitmap for an
         * adaptive icon on API 26 and up, and null for any other type, for null, or when rendering
         * throws.
         */
        public static Bitmap drawableToBitmap(Drawable drawable) {
            try {
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable) {
                    Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                    Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();

                    // A missing layer becomes a transparent placeholder, so the LayerDrawable
                    // always gets two non-null layers.
                    if (backgroundDr == null) {
                        backgroundDr = new ColorDrawable(Color.TRANSPARENT);
                    }

                    if (foregroundDr == null) {
                        foregroundDr = new ColorDrawable(Color.TRANSPARENT);
                    }

                    Drawable[] drr = new Drawable[2];
                    drr[0] = backgroundDr;
                    drr[1] = foregroundDr;

                    LayerDrawable layerDrawable = new LayerDrawable(drr);

                    // The bitmap size comes from the layers' intrinsic size, not from the width
                    // and height Glide requested.
                    int width = layerDrawable.getIntrinsicWidth();
                    int height = layerDrawable.getIntrinsicHeight();
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);

                    // No adaptive mask is applied to the layers, so this rounding gives the icon
                    // its shape; the radius is whatever DimenUtils.dpToPx returns for 20.
                    return roundBitmap(bitmap, DimenUtils.dpToPx(20.0F));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
