/*
 * Builds the uri strings that name shareable items and records each one in shared before returning
 * it; RandomFiles.open checks that set before opening anything. The set is synchronized, so adding
 * and checking may happen on different threads. Nothing in this code removes entries, so a uri
 * stays openable once made.
 */
package app.proxy;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names what this device offers for fetching, as uri strings that RandomFiles opens again. Every
 * uri made here is recorded as shared; RandomFiles opens nothing else.
 */
public class StorageLock {
    public static final String SCHEME_PROXY = "proxy";
    public static final String SCHEME_PACKAGE = "package";
    public static final Set<String> shared = Collections.synchronizedSet(new HashSet<String>());

    public static String fileUri(File file) {
        return share(Uri.fromFile(file).toString());
    }

    /** A file uri that also carries the file's hash, so a changed file gets another uri. */
    public static String fileUri(File file, String hash) {
        // The same file with a different hash gives a different uri string, and both are recorded.
        // A null hash is written as "null".
        return share(Uri.fromFile(file).buildUpon().appendQueryParameter("h", String.valueOf(hash)).build().toString());
    }

    /** A content uri, read through the content resolver. */
    public static String proxyUri(Uri uri, long length) {
        // The length goes into "l", but RandomFiles reads only "u" and takes the size from the
        // descriptor.
        return share(new Uri.Builder().scheme(SCHEME_PROXY).authority("content")
                .appendQueryParameter("u", uri.toString())
                .appendQueryParameter("l", String.valueOf(length)).build().toString());
    }

    /** A document of a document tree, read through the content resolver. */
    public static String proxyUri(Uri tree, String documentId) {
        // A uri that is not a tree is used as the document itself, and documentId is then ignored.
        Uri doc = DocumentsContract.isTreeUri(tree) ? DocumentsContract.buildDocumentUriUsingTree(tree, documentId) : tree;
        return share(new Uri.Builder().scheme(SCHEME_PROXY).authority("document")
                .appendQueryParameter("u", doc.toString()).build().toString());
    }

    /** The base APK of an installed package at this version. */
    public static String packageUri(String packageName, int versionCode) {
        return share(new Uri.Builder().scheme(SCHEME_PACKAGE).authority(packageName)
                .appendQueryParameter("v", String.valueOf(versionCode)).build().toString());
    }

    /** One split APK (by file name) of an installed package at this version. */
    public static String packageChildUri(String packageName, int versionCode, String apkName) {
        // The split's file name becomes the path segment, which RandomFiles compares with the
        // names in splitSourceDirs.
        return share(new Uri.Builder().scheme(SCHEME_PACKAGE).authority(packageName).appendPath(apkName)
                .appendQueryParameter("v", String.valueOf(versionCode)).build().toString());
    }

    public static boolean isShared(String uri) {
        return shared.contains(uri);
    }

    /**
     * Returns the exact recorded string. isShared compares whole strings, so a uri rebuilt with a
     * different parameter order or encoding will not match.
     */
    private static String share(String uri) {
        shared.add(uri);
        return uri;
    }
}
