/*
 * Caches, per key built from folder, device id and file name, a stored file name and modification
 * time in one SQLite table "a" of the "inbox" database. A lazily created singleton makes its open
 * helper on first use. find reads the row under the read lock and rebuilds a CachedFile whose path
 * is the caller's folder joined to the stored name. save updates the row for the key, or inserts
 * one when no row changed, under the write lock. The columns array fixes both the table layout and
 * the positions both methods index by.
 */
package app.share3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.transfer2.TransferService;

import app.util.IoUtils;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheDatabase2 {
    /**
     * Order matters: index 0 is the primary key used in every where clause, 1 and 2 are read and
     * written by position in queryEntry and upsert, and createTable appends the last entry
     * separately with the closing parenthesis, so an empty array would fail there.
     */
    public static final ColumnDef[] columns = new ColumnDef[] {
            new ColumnDef("res_key", "text primary key"),
            // file name (save)
            new ColumnDef("loc_name", "text"),
            // last modified time (save)
            new ColumnDef("loc_mt", "integer"),



    };
    public static CacheDatabase2 instance;
    /**
     * 0 until open has run, then 1; ensureOpen reads it without the lock, and open checks again
     * under the write lock so a second caller does not replace the helper.
     */
    public int state;
    public SQLiteOpenHelper helper = null;
    /**
     * The read lock covers queries; the write lock covers updates, inserts and open, so no query
     * runs while the helper is being set.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Fixed at version 1; raising it would reach onUpgrade, which does nothing, so an
            // existing table would keep its old layout.
            super(context, "inbox", null, 1);
        }

        public final void createTables(SQLiteDatabase db) {
            createTable(db, "a", columns);
        }

        /**
         * Drops any table of that name first, then joins the definitions, giving for the current
         * columns "CREATE TABLE a(res_key text primary key,loc_name text,loc_mt integer)"; names
         * and types are pasted into the SQL, not bound.
         */
        public final void createTable(SQLiteDatabase sqLiteDatabase, String tn, ColumnDef[] cols)
        {
            try {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tn);

                StringBuffer sql = new StringBuffer();
                sql.append("CREATE TABLE ");
                sql.append(tn);
                sql.append("(");

                for (int i = 0; i < cols.length - 1; ++i) {
                    sql.append(cols[i].name);
                    sql.append(" ");
                    sql.append(cols[i].type);
                    sql.append(",");
                }

                ColumnDef lastColumn = cols[cols.length - 1];
                sql.append(lastColumn.name).append(" ").append(lastColumn.type).append(")");
                sqLiteDatabase.execSQL(sql.toString());
            } catch (SQLException ex) {
                throw ex;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Returns the existing instance without locking; otherwise the class lock makes sure only one
     * instance is created.
     */
    public static CacheDatabase2 getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (CacheDatabase2.class) {
            if (instance == null)
                instance = new CacheDatabase2();
        }

        return instance;
    }

    public final void ensureOpen() {
        if (state == 0) {
            open();
        }
    }

    /**
     * tempFolder is both part of the key and the prefix of the returned path, so it must equal the
     * parent folder that save took from the file.
     */
    public CachedFile find(String deviceId, String key, String tempFolder) {
        return queryEntry(deviceId, key, tempFolder, "a");
    }

    public final CachedFile queryEntry(String dsid, String key, String tempFolder, String tableName) {
        ensureOpen();
        lock.readLock().lock();

        String sql = buildKey(dsid, key, tempFolder);
        String[] params = new String[1];
        params[0] = sql;
        ColumnDef[] cols = getColumns();

        Cursor cursor = null;
        try {
            // Matches "res_key=?" with the key bound as the argument; as the key is the primary
            // key, at most one row comes back and only the first is read.
            cursor = helper.getReadableDatabase().query(tableName, null, cols[0].name + "=?", params, null, null, null, null);
            if (cursor != null) {
                ColumnIndexes indexes = new ColumnIndexes(cursor, cols);
                if (cursor.moveToNext()) {
                    CachedFile file = new CachedFile();
                    // Cursor indexes are looked up by name once per query, then picked by position
                    // in the columns array.
                    file.lastModified = cursor.getLong(indexes.getIndex(2));
                    file.path = cursor.getString(indexes.getIndex(1));
                    // For example, folder "/data/tmp" and stored name "a.bin" give
                    // "/data/tmp/a.bin"; when no row matched, the method returns null instead.
                    file.path = tempFolder + File.separator + file.path;
                    return file;
                }
            }
            return null;
        } finally {
            IoUtils.closeQuietly(cursor);
            lock.readLock().unlock();
        }
    }

    public static ColumnDef[] getColumns()
    {
        return columns;
    }

    public void save(String deviceId, String fileName, File file) {
        upsert(deviceId, fileName, file, "a");
    }

    /**
     * Tries an update of the row for the key first; when it changes no rows the key is added to
     * the values and a new row is inserted, so repeated saves of one file keep a single row with
     * the latest name and time.
     */
    public final void upsert(String deviceId, String fileName, File file, String tn) {
        ensureOpen();
        lock.writeLock().lock();

        ContentValues values = new ContentValues();
        ColumnDef[] cols = getColumns();
        values.put(cols[1].name, file.getName());
        values.put(cols[2].name, file.lastModified());

        // update row.
        final String sql = buildKey(deviceId, fileName, file.getParent());
        String whereClause = cols[0].name + "=?";
        String[] whereArgs = new String[1];
        whereArgs[0] = sql;
        try {
            int result = helper.getWritableDatabase().update(tn, values, whereClause, whereArgs);

            // insert if it's new.
            if (result <= 0) {
                // The key is needed only for the insert, because the update's where clause already
                // fixes it.
                values.put(cols[0].name, sql);
                helper.getWritableDatabase().insert(tn, null, values);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * For example, folder "/x", device "d1" and name "f" give "/x+d1+f".
     */
    public final String buildKey(String deviceId, String fileName, String folder)
    {
        return folder + "+" + deviceId + "+" + fileName;
    }

    /**
     * Only creates the helper; the database file is opened, and onCreate builds the table, when
     * getReadableDatabase or getWritableDatabase is first called.
     */
    public final void open() {
        lock.writeLock().lock();

        if (state == 0) {
            state = 1;
            helper = new DatabaseHelper(TransferService.getContext());
        }

        lock.writeLock().unlock();
    }

    public static class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Maps positions in a column array to the cursor's column indexes; getColumnIndex gives -1 for
     * a name the cursor lacks.
     */
    public static class ColumnIndexes {
        public int[] indexes;

        public ColumnIndexes(Cursor cursor, ColumnDef[] columns) {
            this.indexes = new int[columns.length];

            for (int i = 0; i < columns.length; ++i) {
                this.indexes[i] = cursor.getColumnIndex(columns[i].name);
            }
        }

        public int getIndex(int column) {
            return this.indexes[column];
        }
    }

}
