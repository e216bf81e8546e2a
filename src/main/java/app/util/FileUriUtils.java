/*
 * Builds content URIs for local files through a FileProvider whose authority is the package name
 * plus ".fileprovider". It also marks intents so the receiving app may read them.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.jalnevo.xshare.XShareApp;

import java.io.File;

/**
 * content:// URIs for the app's files through the manifest's FileProvider.
 */
public class FileUriUtils {
    public static Uri getFileUri(File file) {
        // The authority string must match the provider declared in the manifest, and the static
        // appContext must already be set.
        return FileProvider.getUriForFile(XShareApp.appContext, XShareApp.appContext.getPackageName() + ".fileprovider", file);
    }

    /**
     * Lets the app that receives the intent read the URI it carries.
     */
    public static void grantReadPermission(Intent intent) {
        // The flag covers the intent's data URI and must be added before the intent is started.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
