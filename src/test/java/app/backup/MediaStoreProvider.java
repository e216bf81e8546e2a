package app.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test double for MediaStore (Robolectric has none): content://media/external/{images,video,audio}/media
 * answer from SQLite tables of those names, so FileManager's where clauses really filter.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String COLUMNS = "_display_name TEXT, date_modified INTEGER, _size INTEGER, title TEXT,"
            + " relative_path TEXT, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, duration INTEGER,"
            + " title_key TEXT, album TEXT, album_id INTEGER, artist TEXT";
    private SQLiteDatabase db;
    /** Where a row's bytes are read from: a file named by its _id. */
    public File files;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String t : new String[]{"images", "video", "audio"}) {
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS + ")");
        }
        return true;
    }

    /** A photo of the given size and time (ms) in a bucket. */
    public long addImage(String name, long size, long taken, String bucketId, String bucketName) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("title", name);
        v.put("_size", size);
        v.put("datetaken", taken);
        v.put("date_modified", taken / 1000);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucketName);
        v.put("relative_path", "DCIM/" + bucketName + "/");
        return db.insert("images", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(files, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
