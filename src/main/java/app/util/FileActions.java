/*
 * Maps file names to a numeric kind by extension and turns FileItem paths into view intents,
 * preview launches and background deletions. open, openFile and play all route through view, which
 * picks a content URI or a parsed URI and a MIME type from the extension, then starts the handling
 * app. matchName reuses typeOf to decide whether a trailing dot starts an extension. Deletion
 * copies the path list, removes the files on its own thread and then asks the media scanner to
 * rescan the deleted paths.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.viewpager.widget.ViewPager;

import app.backup.FileItem;

import com.jalnevo.xshare.imageviewer.ImagePreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens, plays and deletes the files the lists show, and sorts file names into kinds.
 */
public class FileActions {
    /**
     * Kinds by extension: 1 music, 2 video, 3 image, 4 archive, 5 PDF, 6 text, 7 slides,
     * 8 spreadsheet, 10 word processing, 12 APK; 0 anything else.
     */
    public static final String[][] KINDS = {
            {"1", "mp3", "wav", "flac", "aac", "m4a", "ogg", "oga", "opus", "wma", "amr", "ape", "mid", "midi"},
            {"2", "mp4", "m4v", "3gp", "3gpp", "mkv", "avi", "mov", "wmv", "flv", "rm", "rmvb", "webm", "ts", "mpg", "mpeg"},
            {"3", "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"},
            {"4", "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz"},
            {"5", "pdf"},
            {"6", "txt", "log", "md", "rtf", "csv", "xml", "json", "htm", "html"},
            {"7", "ppt", "pptx", "pps", "ppsx", "dps"},
            {"8", "xls", "xlsx", "et"},
            {"10", "doc", "docx", "wps"},
            {"12", "apk"},
    };

    /**
     * Scans KINDS in order and returns the first match. For example "a.tar.gz" gives extension
     * "gz", found in row 4, so the result is 4. A null name or unknown extension gives 0.
     */
    public static int typeOf(String name) {
        String ext = extensionOf(name);
        for (String[] kind : KINDS) {
            for (int i = 1; i < kind.length; i++) {
                if (kind[i].equals(ext)) {
                    // The first element of each row is the kind code stored as text; the rest are
                    // extensions.
                    return Integer.parseInt(kind[0]);
                }
            }
        }
        return 0;
    }

    /**
     * Lower-case text after the last dot of the last path segment; "" when there is none.
     */
    public static String extensionOf(String name) {
        if (name == null) {
            return "";
        }
        // The dot must come after the last slash. "dir.v2/file" gives "" because the dot is in the
        // folder name, while "photo.JPG" gives "jpg".
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Guesses an artist from a song's title such as "Artist - Song.mp3". Without looseSeparators
     * only " - " splits the title, with it also '-', '_' and dashes; fromEnd takes the part after
     * the last separator instead of the part before the first. Null when nothing splits it.
     */
    public static String matchName(String title, boolean looseSeparators, boolean fromEnd) {
        if (title == null) {
            return null;
        }
        String name = title;
        int dot = name.lastIndexOf('.');
        // The extension is stripped only if it is a known kind. "Mr. Smith - Hello" keeps its
        // text, since " smith - hello" is no known extension.
        if (dot > 0 && typeOf(name) != 0) {
            name = name.substring(0, dot);
        }
        String[] separators = looseSeparators
                ? new String[]{" - ", "-", "_", "\u2014", "\u2013"}
                : new String[]{" - "};
        int cut = -1;
        int sepLength = 0;
        for (String sep : separators) {
            int at = fromEnd ? name.lastIndexOf(sep) : name.indexOf(sep);
            // Ties between separators go to the earliest (or, with fromEnd, latest) position. For
            // "A-B_C", loose and not fromEnd, "-" at 1 beats "_" at 3, giving "A".
            if (at >= 0 && (cut < 0 || (fromEnd ? at > cut : at < cut))) {
                cut = at;
                sepLength = sep.length();
            }
        }
        if (cut < 0) {
            return null;
        }
        // For "Artist - Song.mp3" with looseSeparators and fromEnd: ".mp3" is stripped, " - " is
        // last at 6 but "-" is last at 7, so cut is 7 with length 1. That gives " Song", and trim
        // makes it "Song".
        String part = (fromEnd ? name.substring(cut + sepLength) : name.substring(0, cut)).trim();
        return part.isEmpty() ? null : part;
    }

    public static String formatSize(Context context, long bytes) {
        return FileSizeFormatter.format(context, bytes);
    }

    public static boolean open(Context context, FileItem item) {
        return view(context, item.getPath(), "*/*");
    }

    public static boolean openFile(Context context, FileItem item) {
        return open(context, item);
    }

    public static boolean play(Context context, FileItem item) {
        return view(context, item.getPath(), "video/*");
    }

    /**
     * Opens the app's swipeable preview (imageviewer.ImagePreviewActivity) of the images at index;
     * the page listener follows its page changes. The shared-element view and animation flag are
     * not used by it.
     */
    public static void showPreview(Activity activity, ArrayList<FileItem> items, int index, View sharedView, boolean animate, ViewPager.OnPageChangeListener listener) {
        previewImages(activity, items, index, sharedView, animate, listener);
    }

    public static void previewImages(Context context, ArrayList<FileItem> items, int index, View sharedView, boolean animate, ViewPager.OnPageChangeListener listener) {
        // An out-of-range index starts nothing. The full path list is passed, so the index still
        // points at the chosen item.
        if (index >= 0 && index < items.size()) {
            ArrayList<String> paths = new ArrayList<>();
            for (FileItem item : items) {
                paths.add(item.getPath());
            }
            ImagePreviewActivity.start(context, paths, index, listener);
        }
    }

    /**
     * Shows a path (file path or content URI) in the app that handles its type; fallbackType is
     * used when the extension tells none. False when no app can show it.
     */
    public static boolean view(Context context, String path, String fallbackType) {
        Uri uri = path.startsWith(File.separator) ? FileUriUtils.getFileUri(new File(path)) : Uri.parse(path);
        // MimeTypeMap returns null for unknown or empty extensions, in which case the fallback
        // type is used.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : fallbackType);
        FileUriUtils.grantReadPermission(intent);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes the files (folders with their contents) on a background thread, then has the media
     * scanner drop them from the media store.
     */
    public static void deleteFiles(Activity activity, final List<String> paths) {
        final Context context = activity.getApplicationContext();
        // The list is copied so later changes to the caller's list cannot affect the background
        // loop. The application context avoids holding the activity.
        final List<String> copy = new ArrayList<>(paths);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String path : copy) {
                    deleteRecursively(new File(path));
                }
                // Scanning paths that no longer exist lets the media store drop their entries.
                MediaScannerConnection.scanFile(context, copy.toArray(new String[0]), null, null);
            }
        }).start();
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for plain files and unreadable folders, so those are deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Child failures are ignored; the result only reports whether this file itself went, which
        // fails for a folder whose children remain.
        return file.delete();
    }
}
