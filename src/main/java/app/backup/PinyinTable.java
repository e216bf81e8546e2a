/*
 * Runs ContentResolver queries on the external MediaStore image, video and audio tables and
 * returns the cursor together with the table uri, so ids read from rows can be turned into content
 * uris of that same table. The caller owns the returned cursor and must close it through
 * QueryResult.close.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * FileManager's MediaStore queries: which table to ask, and the result with the cursor and the
 * uri its rows' ids belong to.
 */
public class PinyinTable {

    /** A MediaStore table on the external volume. */
    public static class MediaUri {
        public final Uri uri;

        public MediaUri(Uri uri) {
            this.uri = uri;
        }
    }

    public static class QueryResult {
        public Cursor cursor;
        public Uri uri;

        /** True when the query failed and there is no cursor. */
        public boolean isEmpty() {
            return cursor == null;
        }

        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        public void close() {
            // A second call, or a call on an empty result, does nothing.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static MediaUri imageUri() {
        return new MediaUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public static MediaUri videoUri() {
        return new MediaUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    public static MediaUri audioUri() {
        return new MediaUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Runs the query; with distinct set, rows equal in every projected column are given once.
     * A failed query (no provider, no permission) gives an empty result.
     */
    public static QueryResult query(Context context, MediaUri mediaUri, String[] projection, String where,
                                    String[] args, String sort, boolean distinct) {
        QueryResult result = new QueryResult();
        result.uri = mediaUri.uri;
        try {
            Cursor cursor = context.getContentResolver().query(mediaUri.uri, projection, where, args, sort);
            // Deduplication runs only on a real cursor and keeps the provider's sort order, with
            // the first of equal rows winning.
            if (cursor != null && distinct) {
                cursor = distinctRows(cursor);
            }
            // A null cursor from the resolver is stored as is, so isEmpty is then true without any
            // exception.
            result.cursor = cursor;
        } catch (Exception e) {
            Log.e("PinyinTable", "query failed: " + mediaUri.uri, e);
        }
        return result;
    }

    private static Cursor distinctRows(Cursor cursor) {
        try {
            String[] columns = cursor.getColumnNames();
            MatrixCursor out = new MatrixCursor(columns);
            // Rows are compared as lists of their column text, since Arrays.asList gives value
            // equality; rows (1, a), (1, a), (2, a) give (1, a) and (2, a). All values enter the
            // new cursor as strings.
            Set<List<String>> seen = new HashSet<>();
            while (cursor.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = cursor.getString(i);
                }
                if (seen.add(Arrays.asList(row))) {
                    out.addRow(row);
                }
            }
            return out;
        } finally {
            cursor.close();
        }
    }
}
