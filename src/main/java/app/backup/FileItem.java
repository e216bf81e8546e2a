/*
 * Holds one browsable or pickable entry in public fields that pages fill directly, shows it
 * through getName and turns it into a transfer source with toItem. equals and hashCode use only
 * type and path, so the selection treats two instances with the same type and path as one item.
 */
package app.backup;

import android.net.Uri;
import android.text.TextUtils;

import com.jalnevo.xshare.XShareApp;

import java.io.File;
import java.util.Objects;

import app.transfer3.BaseItem;
import app.transfer3.DocumentTreeItem;
import app.transfer3.InstalledAppItem;
import app.transfer3.UriItem;
import app.transfer3.VirtualDirItem;

import viewmodel.PathItem;

/**
 * One entry of the pick lists, the storage browser and the phone-clone categories.
 * type is the "presenter" number: 1 video, 2 music, 3 image, 5 app, 6 file or folder, 7 shared-in
 * item, 8 contacts, 9 call log, 10 SMS. kind: 0 file, 1 folder, 2 internal volume, 3 SD card.
 */
public class FileItem {

    public int type;
    public int kind;
    public String name;
    public String title;
    public int titleRes;
    public String subtitle;
    public String path;
    public String thumbnail;
    public int iconRes;
    public String initial;
    public String packageName;
    public String artist;
    public long size;
    public long time;
    public long duration;
    public Uri uri;
    public boolean navigable;
    public boolean hidden;
    public boolean locked;
    /** The share id of a shared-in item (type 7). */
    public String extra;
    /**
     * The folder the item lies in, relative to the storage root ("." for the root itself): sent
     * with it as its folder inside a set, where the receiver puts it.
     */
    public String ownerId;

    public FileItem() {
    }

    public FileItem(int type) {
        this.type = type;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /** Folders and the entries that open a page of their own (volumes, "recent:", inbox folders). */
    public boolean isDirectory() {
        // Volumes (kind 2 or 3) count as directories only through navigable, and a file with
        // navigable set counts too.
        return kind == 1 || navigable;
    }

    public boolean isFolder() {
        return isDirectory();
    }

    public int getType() {
        return type;
    }

    /** The text shown: the title resource if set, else the title, else the name. */
    public String getName() {
        // titleRes wins only while the app context is set; an empty title falls through to name,
        // which may itself be null.
        if (titleRes != 0 && XShareApp.context != null) {
            return XShareApp.context.getString(titleRes);
        }
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return name;
    }

    public String getTitle() {
        return getName();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getArtist() {
        return artist;
    }

    public int getIconRes() {
        return iconRes;
    }

    /** The image model: a path or uri, "pkg:"/"apk:"/"apkurl:" for app icons. */
    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnail;
    }

    public String getIcon() {
        return thumbnail;
    }

    public String getTransitionName() {
        return path;
    }

    public PathItem getPathItem() {
        // The name is overwritten with the resolved display text, so a breadcrumb segment shows
        // what the list row showed.
        PathItem item = PathItem.of(titleRes, path);
        item.name = getName();
        return item;
    }

    /**
     * The transfer source that sends this item. Its kind tells the receiver what it is: 1
     * picture, 2 music, 3 video, 5 app, 6 contacts, 7 call log, 8 SMS, 0 any other file.
     */
    public BaseItem toItem() {
        int kind;
        switch (type) {
            // Video and image swap numbers (1 to 3, 3 to 1), music and app keep 2 and 5, and
            // contacts, call log and SMS become 6, 7 and 8; folders (6), shared-in items (7) and
            // any other type fall to 0.
            case 1: kind = 3; break;
            case 2: kind = 2; break;
            case 3: kind = 1; break;
            case 5: kind = 5; break;
            case 8: kind = 6; break;
            case 9: kind = 7; break;
            case 10: kind = 8; break;
            default: kind = 0; break;
        }
        // An app without a package name is not sent by package; it goes on to the path cases and
        // keeps kind 5.
        if (type == 5 && packageName != null) {
            return new InstalledAppItem(packageName);
        }
        if (type == 8) {
            // The receiver imports contacts from a folder holding contacts.xvf.
            VirtualDirItem dir = new VirtualDirItem(getName(), kind, null);
            // The child takes the last segment of path as its name, not the name field.
            dir.addChild(new app.transfer3.FileItem(path, new File(path).getName(), kind));
            return dir;
        }
        // An absolute path is checked on disk: an existing directory becomes a PathItem, and
        // anything else, even a missing file, becomes a file entry; call logs and SMS are named
        // from the path, the rest by name.
        if (path != null && path.startsWith(File.separator)) {
            File file = new File(path);
            if (file.isDirectory()) {
                return new app.transfer3.PathItem(path);
            }
            return new app.transfer3.FileItem(path, type == 9 || type == 10 ? file.getName() : name, kind);
        }
        // A non-absolute item uses uri, falling back to path parsed as a uri; only a directory
        // with a content uri becomes a document tree, and the rest become single uri items.
        Uri u = uri != null ? uri : Uri.parse(path);
        if (isDirectory() && "content".equals(u.getScheme())) {
            return new DocumentTreeItem(u);
        }
        return new UriItem(u, name, kind);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileItem other = (FileItem) o;
        // Changing type or path while the item sits in MediaRepository's selectedSet changes its
        // hash, so the set would no longer find it.
        return type == other.type && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }
}
