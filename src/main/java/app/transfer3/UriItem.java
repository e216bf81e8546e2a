/*
 * Describes content reachable by a URI. A file URI is handed to a PathItem built in the
 * constructor. Any other URI is opened read-only through the content resolver just long enough to
 * learn its length, which goes into the proxied URI and the size. A failure to open yields null
 * from buildTask and getInfo, and writeTo adds nothing in that case.
 */
package app.transfer3;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import files.ArchiveWriter;
import app.util.IoUtils;
import files.PathUtils;
import app.proxy.StorageLock;
import app.transfer2.TransferService;

public class UriItem extends SourceItem {

    public Uri uri;
    public String displayName;

    /**
     * Copied into the descriptor's kind for non-file URIs; file URIs get PathItem's kind 0
     * instead.
     */
    public int flags;

    public PathItem fileItem;

    public UriItem(Uri uri, String name, int flags) {
        this.uri = uri;
        this.displayName = name;

        this.flags = flags;

        // When no name is given, one is derived from the URI string.
        if (TextUtils.isEmpty(displayName)) {
            this.displayName = PathUtils.nameOf(uri.toString());
        }

        if ("file".equals(uri.getScheme())) {
            fileItem = new PathItem(uri.getPath());
        }
    }

    @Override
    public ItemDescriptor buildTask() {
        // Because of this delegation, flags and displayName are not used for file URIs; the title
        // comes from the file name.
        if (fileItem != null) {
            return fileItem.buildTask();
        }

        AssetFileDescriptor afd = null;

        try {
            afd = TransferService.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");

            ItemDescriptor task = newTask();
            // A null descriptor from the resolver throws here and is caught like any other
            // failure. A length the provider does not report comes back as
            // AssetFileDescriptor.UNKNOWN_LENGTH and is used as it is.
            task.size = afd.getLength();
            task.kind = flags;
            task.title = displayName;
            task.uri = StorageLock.proxyUri(uri, afd.getLength());

            return task;
        } catch (Exception e) {
            return null;
        } finally {
            // The descriptor is only needed for its length, so it is closed on every path,
            // including failures.
            IoUtils.close(afd);
        }
    }

    @Override
    public ItemInfo getInfo() {
        if (fileItem != null) {
            return fileItem.getInfo();
        }

        AssetFileDescriptor afd = null;

        try {
            afd = TransferService.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");

            ItemInfo it = new ItemInfo();
            it.id = StorageLock.proxyUri(uri, afd.getLength());
            it.name = displayName;
            return it;
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.close(afd);
        }
    }

    @Override
    public void writeTo(ArchiveWriter writer) {
        // This checks the scheme again and builds a new PathItem from the same path instead of
        // reusing fileItem.
        if ("file".equals(uri.getScheme())) {
            PathItem pi = new PathItem(uri.getPath());
            pi.writeTo(writer);

            return;
        }

        AssetFileDescriptor afd = null;

        try {
            afd = TransferService.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");

            // The entry is named after the display name under the separator; for example,
            // photo.jpg becomes /photo.jpg.
            writer.addFile(StorageLock.proxyUri(uri, afd.getLength()), File.separator + displayName, afd.getLength());
        } catch (Exception ignored) {

        } finally {
            IoUtils.close(afd);
        }
    }
}
