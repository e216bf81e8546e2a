/*
 * Maps a requested name to a RandomFile. The empty name gives the web page bytes, APP_APK gives
 * this app's installed APK, and any other name is opened only if StorageLock recorded it, by its
 * scheme: file, proxy or package. Every failure, including exceptions thrown by the resolver or
 * the package manager, returns an object whose exists() is false.
 */
package app.proxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

import app.transfer2.TransferService;

/**
 * Opens what a peer or a browser asks for: "" is the web landing page, APP_APK this app's own
 * APK (the landing page's download), anything else must be a uri StorageLock made for sharing.
 * Never returns null; what cannot be opened does not exist.
 */
public class RandomFiles {
    public static final String APP_APK = "xshare.apk";
    public static final String APK_TYPE = "application/vnd.android.package-archive";

    public static RandomFile open(String name) {
        try {
            if (name == null) {
                return new RandomFile();
            }
            if (name.isEmpty()) {
                byte[] page = TransferService.getSourceBytes();
                return page != null ? new RandomFile(page, "text/html; charset=utf-8") : new RandomFile();
            }
            Context context = TransferService.getContext();
            if (APP_APK.equals(name)) {
                return new RandomFile(new File(context.getApplicationInfo().sourceDir), APK_TYPE);
            }
            // Any name that StorageLock did not hand out stops here, so a request reaches only
            // what this device has offered.
            if (!StorageLock.isShared(name)) {
                return new RandomFile();
            }
            Uri uri = Uri.parse(name);
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                // A directory or a missing path opens nothing. The MIME type is guessed from the
                // file name.
                return file.isFile() ? new RandomFile(file, typeOf(file.getName())) : new RandomFile();
            }
            if (StorageLock.SCHEME_PROXY.equals(uri.getScheme())) {
                // The content uri travels in the "u" parameter. Its type comes from the resolver
                // and may be null.
                Uri content = Uri.parse(uri.getQueryParameter("u"));
                String type = context.getContentResolver().getType(content);
                return new RandomFile(context.getContentResolver().openFileDescriptor(content, "r"), type);
            }
            if (StorageLock.SCHEME_PACKAGE.equals(uri.getScheme())) {
                PackageInfo info = context.getPackageManager().getPackageInfo(uri.getAuthority(), 0);
                // The version in the uri must equal the installed versionCode, so after an update
                // an older uri opens nothing.
                if (!String.valueOf(info.versionCode).equals(uri.getQueryParameter("v"))) {
                    return new RandomFile();
                }
                ApplicationInfo app = info.applicationInfo;
                String apk = uri.getLastPathSegment();
                // No path segment means the base APK; a segment names a split, matched by file
                // name. An unknown split falls through to the empty result.
                if (TextUtils.isEmpty(apk)) {
                    return new RandomFile(new File(app.sourceDir), APK_TYPE);
                }
                if (app.splitSourceDirs != null) {
                    for (String split : app.splitSourceDirs) {
                        File file = new File(split);
                        if (file.getName().equals(apk)) {
                            return new RandomFile(file, APK_TYPE);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return new RandomFile();
    }

    public static String typeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Example: "Photo.JPG" is looked up as "jpg". A name with no dot, or with an unknown
        // extension, gets application/octet-stream.
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }
}
