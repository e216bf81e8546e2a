package app.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Test double for the contacts, call-log and SMS providers (Robolectric has none): each uri's
 * first path segment (or its authority when it has none) names an SQLite table; files of
 * "…/display_photo" uris live in a temp folder. A data row gets contact_id = raw_contact_id.
 */
public class TableProvider extends ContentProvider {
    private SQLiteDatabase db;
    public File files;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    public TableProvider table(String name, String columns) {
        db.execSQL("CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
        return this;
    }

    public TableProvider files(File dir) {
        files = dir;
        return this;
    }

    public void close() {
        db.close();
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? uri.getAuthority() : segments.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey("raw_contact_id")) {
            values.put("contact_id", values.getAsString("raw_contact_id"));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(files, uri.getPath().replace('/', '_'));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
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
