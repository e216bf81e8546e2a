/*
 * Downloads an image from a URL through Glide into a cached file and copies it into shared
 * storage, showing toasts for loading, success and failure. On Android Q and later it inserts a
 * MediaStore image entry with a relative path under Pictures/Download and streams the file into
 * it. On earlier versions it copies the file into the Download folder of external storage and then
 * asks MediaScanHelper to scan the copy. The file name is the current time in milliseconds plus an
 * extension chosen by ImageTypes from the downloaded file.
 */
package app.image.save;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.image.FileTarget;
import app.transfer.MediaScanHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import resources.StringIds;

/**
 * 画像保存utilクラス
 * Util class for saving image.
 *
 */
public class ImageSaver {
    /**
     * 画像保存用関数
     * @param context コンテクスト
     * @param urlPath URL
     */
    public static void saveImage(final Context context, String urlPath){
        // The download runs asynchronously, so saveImage returns at once and all saving happens in
        // these callbacks.
        Glide.with(context).downloadOnly().load(urlPath).into(new FileTarget() {
                    @Override
                    public void onResourceReady(final File resource, Transition<? super File> transition) {
                        super.onResourceReady(resource, transition);
                        // The name comes from the clock, for example 12345 with extension png
                        // gives 12345.png.
                        final String fileNameWithoutExt = "" + System.currentTimeMillis();
                        final String ext = ImageTypes.getExtension(context, resource.getAbsolutePath());
                        final String fileName = fileNameWithoutExt + "." + ext;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentResolver resolver = context.getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName);
                            // The MIME type is built from the extension, so "png" becomes
                            // "image/png".
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/"+ext);
                            // RELATIVE_PATH places the new entry under Pictures/Download/ in
                            // shared storage.
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "Download" + "/");

                            // insert can return null, in which case no output stream is opened and
                            // no bytes are copied.
                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            OutputStream outputStream = null;
                            BufferedInputStream bufferedInputStream = null;
                            try {
                                bufferedInputStream = new BufferedInputStream(new FileInputStream(resource.getAbsolutePath()));
                                if(uri != null)
                                    outputStream = resolver.openOutputStream(uri);

                                if (outputStream != null) {
                                    // The file is copied in 4096-byte chunks until read returns
                                    // -1.
                                    byte[] bytes = new byte[4096];
                                    int len;
                                    while ((len = bufferedInputStream.read(bytes)) != -1) {
                                        outputStream.write(bytes, 0, len);
                                    }
                                    outputStream.flush();
                                }
                                ToastHelper.getInstance().show(context, context.getString(StringIds.image_saved, Environment.DIRECTORY_PICTURES + "/" + "Download"));
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToastHelper.getInstance().show(context, context.getString(StringIds.image_error_saving));
                            } finally {
                                // Each stream is closed in its own try, so a failure closing one
                                // does not skip closing the other.
                                if (outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (bufferedInputStream != null) {
                                    try {
                                        bufferedInputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }else{
                            // Before Q the target is the Download folder at the root of external
                            // storage.
                            final String externalFolder = Environment.getExternalStorageDirectory() + "/" + "Download" + "/";
                            FileUtils.preparePath(externalFolder+fileName);

                            // The scan is requested only after copyFile reports success.
                            if(FileUtils.copyFile(resource, externalFolder, fileName)){
                                ToastHelper.getInstance().show(context, context.getString(StringIds.image_saved, externalFolder));
                                MediaScanHelper.scanFile(externalFolder+fileName);
                            }else{
                                ToastHelper.getInstance().show(context, context.getString(StringIds.image_error_saving));
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        ToastHelper.getInstance().show(context, context.getString(StringIds.loading_image));
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // A failed download shows the same error toast as a failed save.
                        ToastHelper.getInstance().show(context, context.getString(StringIds.image_error_saving));
                    }
                });
    }
}
