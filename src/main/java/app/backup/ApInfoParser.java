/*
 * Builds parcelable records of items shared in from other apps. fromUris reads name and size from
 * the file itself for file uris, and from a ContentResolver query on OpenableColumns for others.
 * Records then travel in a Parcel as uri, name, size and extra, always in that order.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One item shared into the app by another app (ACTION_SEND / SEND_MULTIPLE): its uri, display
 * name, size, and in extra the id of the share it came with.
 */
public class ApInfoParser implements Parcelable {

    /**
     * Holds the uri's string form, as taken in fromUris.
     */
    public String uri;
    public String name;
    public long size;
    public String extra;

    public ApInfoParser() {
    }

    /**
     * The read order must match writeToParcel exactly, or the fields come back shifted.
     */
    protected ApInfoParser(Parcel in) {
        uri = in.readString();
        name = in.readString();
        size = in.readLong();
        extra = in.readString();
    }

    /** Reads name and size of each shared uri; uris that cannot be read are left out. */
    public static ArrayList<ApInfoParser> fromUris(List<Uri> uris, Context context, String shareId) {
        ArrayList<ApInfoParser> items = new ArrayList<>();
        if (uris == null) {
            return items;
        }
        for (Uri u : uris) {
            if (u == null) {
                continue;
            }
            ApInfoParser item = new ApInfoParser();
            item.uri = u.toString();
            // Every item built in one call carries the same shareId.
            item.extra = shareId;
            if ("file".equals(u.getScheme())) {
                File file = new File(u.getPath());
                // Missing paths and directories are skipped.
                if (!file.isFile()) {
                    continue;
                }
                item.name = file.getName();
                item.size = file.length();
            } else {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(u,
                            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    // A continue inside the try still runs finally, so the cursor is closed before
                    // the next uri.
                    if (cursor == null || !cursor.moveToFirst()) {
                        continue;
                    }
                    int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // A missing name column leaves null here, and the last path segment replaces
                    // it below.
                    item.name = nameIdx >= 0 ? cursor.getString(nameIdx) : null;
                    // Size is 0 both when the column is missing and when it holds null, so an
                    // unknown size looks the same as an empty file.
                    item.size = sizeIdx >= 0 && !cursor.isNull(sizeIdx) ? cursor.getLong(sizeIdx) : 0;
                } catch (Exception e) {
                    // Any failure of the query, such as a permission error, drops only this uri.
                    continue;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (item.name == null) {
                    // The last path segment is itself null for a uri without a path.
                    item.name = u.getLastPathSegment();
                }
            }
            items.add(item);
        }
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        // Only strings and a long are written, so the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<ApInfoParser> CREATOR = new Creator<ApInfoParser>() {
        @Override
        public ApInfoParser createFromParcel(Parcel in) {
            return new ApInfoParser(in);
        }

        @Override
        public ApInfoParser[] newArray(int size) {
            return new ApInfoParser[size];
        }
    };
}
