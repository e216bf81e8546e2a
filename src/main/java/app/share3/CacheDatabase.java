/*
 * Keeps a SQLite table of transfer rows and their cache files, with one background thread that
 * writes queued updates and deletions. Inserts run on the caller's thread in one write-locked
 * transaction and announce the new rows as a TaskGroup. Queries hold the read lock, hide rows
 * whose key is queued for deletion and consult the updates queued for each row. scheduleUpdate and
 * markDeleted only record work in pendingUpdates or deletedKeys and wake the worker. The worker
 * drains both under the write lock, writes them in one transaction, then removes the deleted keys'
 * directories. openDatabase runs once, lazily, from the worker or from the first query or insert.
 */
package app.share3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.LongSparseArray;

import device.ConnectedDevice;
import app.core.WifiService;
import app.proxy.StorageLock;
import com.jalnevo.xshare.kp.APInfo;
import app.share3.Row.ColumnIndex;
import app.transfer2.DbColumn;
import app.transfer2.QueryBuilder;
import app.transfer2.TaskGroup;
import app.transfer2.TransferService;
import app.transfer2.TransferTask;
import app.transfer3.ItemDescriptor;
import app.util.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheDatabase implements Runnable {
    /**
     * These directory fields are set by ensureDirectories; read them only after it has run, as
     * getFile and getThumbDir do.
     */
    public static File thumbDir;
    public static File dataDir;
    public static File treeDir;
    public static File dbDir;
    public static CacheDatabase instance;
    /**
     * 0 until openDatabase runs, then 1. The worker loop runs only while it stays 1, and each
     * query and insert calls ensureInitialized first.
     */
    public int initState;
    /**
     * Null until openDatabase runs, which is why every database method goes through
     * ensureInitialized.
     */
    public SQLiteOpenHelper helper = null;
    /**
     * Monitor paired with the pending flag: the flag is set before notify, so a wake-up issued
     * while the worker is busy isn't lost.
     */
    public final Object queueLock = new Object();
    /**
     * Queries hold the read lock; inserts, openDatabase and each worker pass hold the write lock,
     * so a query never sees a batch or insert half-applied.
     */
    public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Keys queued for deletion, guarded by their own monitor; reads skip rows with these keys
     * until the worker has deleted them.
     */
    public final HashSet<String> deletedKeys = new HashSet();
    /**
     * Row id mapped to a queued copy of that row's changes, guarded by its own monitor. Each entry
     * holds a reference taken in scheduleUpdate and released by the worker after writing.
     */
    public final LongSparseArray<PooledRow> pendingUpdates = new LongSparseArray<>();
    /**
     * Column 0 receives the id returned by insert and is the key for worker updates; column 12
     * holds the status numbers compared below.
     */
    public final String keyColumn = getColumnName(0);
    public final String statusColumn = getColumnName(12);
    /**
     * Started by the constructor, so creating the instance through getInstance starts draining
     * queues and opening the database.
     */
    public final Thread worker = new Thread(this, "db");
    public boolean pending = false;

    public CacheDatabase() {
        this.worker.start();
    }

    /**
     * Opens the database at schema version 2: a new database gets the full table, and an older one
     * gets each later version's step.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "xshare", null, 2);
        }

        public final void createSchema(SQLiteDatabase sQLiteDatabase) {
            createTable(sQLiteDatabase);
        }

        /**
         * Only step 2 does anything: it adds column 23, which both insert methods fill from the
         * group's mode.
         */
        public final void upgradeToVersion(SQLiteDatabase sQLiteDatabase, int i) {
            if (i == 2) {
                for (int i2 = 23; i2 <= 23; i2++) {
                    DbColumn column = DbColumn.columnAt(i2);
                    sQLiteDatabase.execSQL("ALTER TABLE " + "a" + " ADD COLUMN " + column.columnName + " " + column.sqlType);
                }
            }
        }

        /**
         * Builds "CREATE TABLE a(name type, ..., name type)" from every DbColumn in index order.
         * The last column is appended after the loop so no trailing comma is written. Any existing
         * table is dropped first, so running this on a live database discards its rows.
         */
        public final void createTable(SQLiteDatabase sQLiteDatabase) {
            try {
                sQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "a");
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("CREATE TABLE ");
                stringBuffer.append("a");
                stringBuffer.append("(");
                int i = 0;
                while (i < DbColumn.COLUMN_COUNT - 1) {
                    DbColumn column = DbColumn.columnAt(i);
                    stringBuffer.append(column.columnName);
                    stringBuffer.append(" ");
                    stringBuffer.append(column.sqlType);
                    stringBuffer.append(",");
                    i++;
                }
                DbColumn column2 = DbColumn.columnAt(i);
                stringBuffer.append(column2.columnName);
                stringBuffer.append(" ");
                stringBuffer.append(column2.sqlType);
                stringBuffer.append(")");
                sQLiteDatabase.execSQL(stringBuffer.toString());
            } catch (SQLException e) {
                throw e;
            }
        }

        @Override
        public void onCreate(SQLiteDatabase sQLiteDatabase) {
            createSchema(sQLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
            // Runs each version after the old one up to the new one in turn, e.g. upgrading from 1
            // to 2 runs step 2 only. A step that throws is skipped and the next still runs.
            i++;
            while (i <= i2) {
                try {
                    upgradeToVersion(sQLiteDatabase, i);
                } catch (Exception unused) {
                }
                i++;
            }
        }
    }

    /**
     * Builds a WHERE clause and its bound arguments together, so each "?" lines up with the
     * argument added for it.
     */
    public static final class SelectionBuilder {
        public StringBuilder clause = new StringBuilder();
        public List<String> args = new ArrayList();

        public <T> SelectionBuilder addCondition(String str, String str2, T... tArr) {
            // A condition with an empty column or operator is ignored. Others are parenthesised
            // and joined with AND: ("x", "=", 5) then ("y", ">=", 300) gives "(x=?) AND (y>=?)"
            // with args ["5", "300"]. A null array appends the column and operator with no
            // placeholder and no argument.
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
                if (this.clause.length() != 0) {
                    this.clause.append(" AND ");
                }
                this.clause.append("(");
                this.clause.append(str);
                this.clause.append(str2);
                if (tArr != null) {
                    this.clause.append("?");
                }
                this.clause.append(")");
                if (tArr != null) {
                    for (T t : tArr) {
                        this.args.add(t.toString());
                    }
                }
            }
            return this;
        }

        public String[] getArgs() {
            String[] strArr = new String[this.args.size()];
            return this.args.toArray(strArr);
        }

        public String getSelection() {
            return this.clause.toString();
        }
    }

    /**
     * Cheap check before any locking; openDatabase checks again under the write lock, so
     * concurrent first calls open the database once.
     */
    public final void ensureInitialized() {
        if (this.initState == 0) {
            openDatabase();
        }
    }

    /**
     * Absolute path to a new random-UUID name under treeDir; only the directory is created, not
     * the file.
     */
    public static String newTempPath() {
        ensureDirectories();
        return new File(treeDir, String.valueOf(UUID.randomUUID())).getAbsolutePath();
    }

    public final String getColumnName(int i) {
        return DbColumn.columnAt(i).columnName;
    }

    /**
     * Queues the key and wakes the worker. The worker deletes every row whose column 18 (set from
     * resourceGroup.sessionId on insert) equals the key, and the directory of that name under
     * dbDir. Listeners get dispatchKey at once, before those rows are gone.
     */
    public void markDeleted(String str) {
        synchronized (this.deletedKeys) {
            this.deletedKeys.add(str);
        }
        synchronized (this.queueLock) {
            this.pending = true;
            this.queueLock.notify();
        }
        ReceiverRegistry.getInstance().dispatchKey(str);
    }

    /**
     * Runs the builder's WHERE and ORDER BY under the read lock and returns TransferTasks in
     * cursor order. A row is dropped when its key is queued for deletion.
     */
    public List<TransferTask> queryEntries(QueryBuilder queryBuilder) {
        ensureInitialized();
        LinkedList linkedList = new LinkedList();
        this.rwLock.readLock().lock();
        Cursor cursorQuery = this.helper.getReadableDatabase().query("a", null, queryBuilder.buildWhere(), queryBuilder.getArgs(), null, null, queryBuilder.getOrderBy());
        if (cursorQuery != null) {
            ColumnIndex columnIndex = new ColumnIndex(cursorQuery);
            while (cursorQuery.moveToNext()) {
                TransferTask transferTask = new TransferTask(cursorQuery, columnIndex);
                synchronized (this.deletedKeys) {
                    if (this.deletedKeys.contains(transferTask.getKey())) {
                        continue;
                    }
                }
                // A row is also dropped when its queued changes touch the builder's criteria
                // columns and the task then fails matches. For those rows the in-memory check
                // decides, not the stored values the SQL filter saw.
                if (CacheValidator.intersects(getPendingValue(transferTask), queryBuilder.getCriteriaColumns()) && !queryBuilder.matches(transferTask)) {
                    continue;
                }
                linkedList.add(transferTask);
            }
        }
        IoUtils.closeQuietly(cursorQuery);
        this.rwLock.readLock().unlock();
        return linkedList;
    }

    /**
     * Finds at most one row (limit "1") whose columns 19, 3 and 7 equal the given item id, device
     * id and number. Both insert methods fill 19 with the item id and 3 with the device id; column
     * 7 is 1 only for rows from insertItems. Returns null when nothing matches or when the row
     * found is queued for deletion.
     */
    public Row findEntry(String str, String str2, int i) {
        ensureInitialized();
        this.rwLock.readLock().lock();
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.addCondition(getColumnName(19), "=", str);
        selectionBuilder.addCondition(getColumnName(3), "=", str2);
        selectionBuilder.addCondition(getColumnName(7), "=", Integer.valueOf(i));
        Cursor cursorQuery = this.helper.getReadableDatabase().query("a", null, selectionBuilder.getSelection(), selectionBuilder.getArgs(), null, null, null, "1");
        Row row = null;
        if (cursorQuery != null) {
            ColumnIndex columnIndex = new ColumnIndex(cursorQuery);
            while (true) {
                if (!cursorQuery.moveToNext()) {
                    break;
                }
                row = readRecord(cursorQuery, columnIndex);
                if (row != null) {
                    getPendingValue(row);
                    break;
                }
            }
        }
        IoUtils.closeQuietly(cursorQuery);
        this.rwLock.readLock().unlock();
        return row;
    }

    /**
     * Returns every row whose column 18 equals the argument, whose column 7 is 1 and whose status
     * is 300 or more. Rows queued for deletion are skipped, and each returned row is passed
     * through getPendingValue.
     */
    public List<Row> findFinishedEntries(String str) {
        ensureInitialized();
        this.rwLock.readLock().lock();
        LinkedList linkedList = new LinkedList();
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.addCondition(getColumnName(18), "=", str);
        selectionBuilder.addCondition(getColumnName(7), "=", 1);
        selectionBuilder.addCondition(this.statusColumn, ">=", 300);
        Cursor cursorQuery = this.helper.getReadableDatabase().query("a", null, selectionBuilder.getSelection(), selectionBuilder.getArgs(), null, null, null, null);
        if (cursorQuery != null) {
            ColumnIndex columnIndex = new ColumnIndex(cursorQuery);
            while (cursorQuery.moveToNext()) {
                Row rowReadRecord = readRecord(cursorQuery, columnIndex);
                if (rowReadRecord != null) {
                    getPendingValue(rowReadRecord);
                    linkedList.add(rowReadRecord);
                }
            }
        }
        IoUtils.closeQuietly(cursorQuery);
        this.rwLock.readLock().unlock();
        return linkedList;
    }

    /**
     * Inserts one row per item of the group in a single transaction under the write lock. Each
     * value is mirrored into a Row, so callers get the rows without reading them back. The rows
     * are wrapped as TransferTasks in a TaskGroup of type 1. That group is dispatched after the
     * lock is released, and only if it is non-empty.
     */
    public List<Row> insertItems(ResourceGroup resourceGroup, ConnectedDevice connectedDevice) {
        ensureInitialized();
        LinkedList linkedList = new LinkedList();
        this.rwLock.writeLock().lock();
        this.helper.getWritableDatabase().beginTransaction();
        int i = 1;
        TaskGroup taskGroup = new TaskGroup(1, resourceGroup, connectedDevice);
        Iterator it = resourceGroup.getItems().iterator();
        while (it.hasNext()) {
            ItemDescriptor itemDescriptor = (ItemDescriptor) it.next();
            Row row = new Row();
            ContentValues contentValues = new ContentValues();
            contentValues.put(getColumnName(22), groupTag());
            row.setValue(groupTag(), 22);
            contentValues.put(getColumnName(19), itemDescriptor.id);
            row.setValue(itemDescriptor.id, 19);
            // New rows start at status 10; on the next start, openDatabase sets rows still at 10
            // or 20 to 600.
            contentValues.put(this.statusColumn, (Integer) 10);
            row.setValue(10, 12);
            contentValues.put(getColumnName(1), itemDescriptor.uri);
            row.setValue(itemDescriptor.uri, 1);
            contentValues.put(getColumnName(3), connectedDevice.getDeviceId());
            row.setValue(connectedDevice.getDeviceId(), 3);
            contentValues.put(getColumnName(4), connectedDevice.getProfile().getDisplayName());
            row.setValue(connectedDevice.getProfile().getDisplayName(), 4);
            // Column 7 is 1 here and 0 in insertItemsAndFiles; findFinishedEntries selects on 1.
            contentValues.put(getColumnName(7), (Integer) 1);
            row.setValue(Integer.valueOf(i), 7);
            contentValues.put(getColumnName(6), Integer.valueOf(itemDescriptor.kind));
            row.setValue(itemDescriptor.kind, 6);
            contentValues.put(getColumnName(5), itemDescriptor.title);
            row.setValue(itemDescriptor.title, 5);
            contentValues.put(getColumnName(10), Long.valueOf(itemDescriptor.size));
            row.setValue(itemDescriptor.size, 10);
            contentValues.put(getColumnName(8), Integer.valueOf(itemDescriptor.category));
            row.setValue(itemDescriptor.category, 8);
            // Checksum and mime are put only when non-null; otherwise the column is left out of
            // the insert.
            if (itemDescriptor.checksum != null) {
                contentValues.put(DbColumn.columnAt(2).columnName, itemDescriptor.checksum);
                row.setValue(itemDescriptor.checksum, 2);
            }
            contentValues.put(getColumnName(13), Integer.valueOf(itemDescriptor.version));
            row.setValue(itemDescriptor.version, 13);
            // Column 9 gets the name that the group's settings derive for the item;
            // insertItemsAndFiles leaves it out.
            contentValues.put(getColumnName(9), resourceGroup.getSettings().getNameFor(itemDescriptor));
            row.setValue(resourceGroup.getSettings().getNameFor(itemDescriptor), 9);
            contentValues.put(getColumnName(15), Long.valueOf(resourceGroup.timestamp));
            row.setValue(resourceGroup.timestamp, 15);
            contentValues.put(getColumnName(18), resourceGroup.sessionId);
            row.setValue(resourceGroup.sessionId, 18);
            contentValues.put(getColumnName(23), Integer.valueOf(resourceGroup.mode));
            row.setValue(resourceGroup.mode, 23);
            if (itemDescriptor.mime != null) {
                contentValues.put(getColumnName(16), itemDescriptor.mime);
                row.setValue(itemDescriptor.mime, 16);
            }
            // Column 0 of the Row gets the id returned by insert, or -1 if that insert failed.
            row.setValue(this.helper.getWritableDatabase().insert("a", null, contentValues), 0);
            taskGroup.addTask(new TransferTask(row));
            linkedList.add(row);
        }
        this.helper.getWritableDatabase().setTransactionSuccessful();
        this.helper.getWritableDatabase().endTransaction();
        this.rwLock.writeLock().unlock();
        if (taskGroup.size() > 0) {
            ReceiverRegistry.getInstance().dispatchEvent(taskGroup);
        }
        return linkedList;
    }

    /**
     * Same inserts as insertItems, but from the caller's list, with column 7 set to 0, no column 9
     * and a TaskGroup of type 0.
     */
    public List<Row> insertItemsAndFiles(List<ItemDescriptor> list, ConnectedDevice connectedDevice, ResourceGroup resourceGroup) {
        ensureInitialized();
        this.rwLock.writeLock().lock();
        this.helper.getWritableDatabase().beginTransaction();
        int i = 0;
        TaskGroup taskGroup = new TaskGroup(0, resourceGroup, connectedDevice);
        List<Row> linkedList = new LinkedList<>();
        for (ItemDescriptor itemDescriptor : list) {
            Row row = new Row();
            ContentValues contentValues = new ContentValues();
            contentValues.put(getColumnName(22), groupTag());
            row.setValue(groupTag(), 22);
            contentValues.put(getColumnName(19), itemDescriptor.id);
            row.setValue(itemDescriptor.id, 19);
            contentValues.put(this.statusColumn, (Integer) 10);
            row.setValue(10, 12);
            contentValues.put(getColumnName(1), itemDescriptor.uri);
            row.setValue(itemDescriptor.uri, 1);
            contentValues.put(getColumnName(3), connectedDevice.getDeviceId());
            row.setValue(connectedDevice.getDeviceId(), 3);
            contentValues.put(getColumnName(4), connectedDevice.getProfile().getDisplayName());
            row.setValue(connectedDevice.getProfile().getDisplayName(), 4);
            contentValues.put(getColumnName(7), Integer.valueOf(i));
            row.setValue(Integer.valueOf(i), 7);
            contentValues.put(getColumnName(6), Integer.valueOf(itemDescriptor.kind));
            row.setValue(itemDescriptor.kind, 6);
            contentValues.put(getColumnName(5), itemDescriptor.title);
            row.setValue(itemDescriptor.title, 5);
            contentValues.put(getColumnName(10), Long.valueOf(itemDescriptor.size));
            row.setValue(itemDescriptor.size, 10);
            contentValues.put(getColumnName(8), Integer.valueOf(itemDescriptor.category));
            row.setValue(itemDescriptor.category, 8);
            if (itemDescriptor.checksum != null) {
                contentValues.put(getColumnName(2), itemDescriptor.checksum);
                row.setValue(itemDescriptor.checksum, 2);
            }
            contentValues.put(getColumnName(13), Integer.valueOf(itemDescriptor.version));
            row.setValue(itemDescriptor.version, 13);
            contentValues.put(getColumnName(15), Long.valueOf(resourceGroup.timestamp));
            row.setValue(resourceGroup.timestamp, 15);
            contentValues.put(getColumnName(18), resourceGroup.sessionId);
            row.setValue(resourceGroup.sessionId, 18);
            contentValues.put(getColumnName(23), Integer.valueOf(resourceGroup.mode));
            row.setValue(resourceGroup.mode, 23);
            if (itemDescriptor.mime != null) {
                contentValues.put(getColumnName(16), itemDescriptor.mime);
                row.setValue(itemDescriptor.mime, 16);
            }
            row.setValue(this.helper.getWritableDatabase().insert("a", null, contentValues), 0);
            taskGroup.addTask(new TransferTask(row));
            linkedList.add(row);
            // When the item's sessionId is set, the file at that path is moved into the row's
            // ".tree" cache file, after the parent directory is created. The move happens inside
            // the transaction, once the row has its id.
            if (itemDescriptor.sessionId != null) {
                CacheFile cacheFile = new CacheFile(row, ".tree");
                cacheFile.ensureParentDir();
                new File(itemDescriptor.sessionId).renameTo(cacheFile.getFile());
            }
        }
        this.helper.getWritableDatabase().setTransactionSuccessful();
        this.helper.getWritableDatabase().endTransaction();
        this.rwLock.writeLock().unlock();
        if (taskGroup.size() > 0) {
            ReceiverRegistry.getInstance().dispatchEvent(taskGroup);
        }
        return linkedList;
    }

    /**
     * Builds a Row at the cursor's current position; returns null when its key is queued for
     * deletion, so callers can skip it.
     */
    public final Row readRecord(Cursor cursor, ColumnIndex columnIndex) {
        Row row = new Row(cursor, columnIndex);
        synchronized (this.deletedKeys) {
            if (this.deletedKeys.contains(row.getKey())) {
                return null;
            }
            return row;
        }
    }

    /**
     * Runs once under the write lock, from the worker or from ensureInitialized; the check under
     * the lock makes any second call do nothing. It creates the helper, then sets status 600 on
     * every row at status 20 or 10, in one transaction, so no row keeps those values from an
     * earlier run.
     */
    public final void openDatabase() {
        this.rwLock.writeLock().lock();
        if (this.initState == 0) {
            this.initState = 1;
            this.helper = new DatabaseHelper(TransferService.getContext());
            ContentValues contentValues = new ContentValues();
            contentValues.put(this.statusColumn, (Integer) 600);
            this.helper.getWritableDatabase().beginTransaction();
            SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append(this.statusColumn);
            sb.append("=20 or ");
            sb.append(this.statusColumn);
            sb.append("=10");
            writableDatabase.update("a", contentValues, sb.toString(), null);
            this.helper.getWritableDatabase().setTransactionSuccessful();
            this.helper.getWritableDatabase().endTransaction();
        }
        this.rwLock.writeLock().unlock();
    }

    /**
     * Returns the result of computeChanges from the queued copy with the same id, or 0 when
     * nothing is queued for that id.
     */
    public final int getPendingValue(Row row) {
        synchronized (this.pendingUpdates) {
            PooledRow pooledRow = this.pendingUpdates.get(row.getId());
            if (pooledRow != null) {
                return pooledRow.computeChanges(row);
            }
            return 0;
        }
    }

    /**
     * Worker loop, once per wake-up: wait until work is flagged, then move every queued update and
     * key into local batches and clear the shared sets. Both batches are written in one
     * transaction under the write lock. Directories are deleted after the lock is released, so
     * file deletion doesn't hold up queries.
     */
    @Override
    public void run() {
        openDatabase();
        List updateBatch = new LinkedList();
        List deletedBatch = new LinkedList();
        while (this.initState == 1) {
            synchronized (this.queueLock) {
                // Waits only when nothing is flagged. pending is cleared here, so work queued
                // while a batch is written sets it again and the next pass starts without waiting.
                // An interrupt or spurious wake only gives a pass with empty batches, which skips
                // the transaction.
                if (!this.pending) {
                    try {
                        this.queueLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                this.pending = false;
            }
            // The write lock is taken before draining, so no query can see an id gone from
            // pendingUpdates while its changes aren't in the table yet.
            this.rwLock.writeLock().lock();
            synchronized (this.pendingUpdates) {
                for (int i = 0; i < this.pendingUpdates.size(); i++) {
                    updateBatch.add(this.pendingUpdates.valueAt(i));
                }
                this.pendingUpdates.clear();
            }
            synchronized (this.deletedKeys) {
                deletedBatch.addAll(this.deletedKeys);
                this.deletedKeys.clear();
            }
            if (!(updateBatch.size() == 0 && deletedBatch.size() == 0)) {
                this.helper.getWritableDatabase().beginTransaction();
                Iterator it = deletedBatch.iterator();
                while (it.hasNext()) {
                    // Each key deletes every row whose column 18 equals it.
                    this.helper.getWritableDatabase().delete("a", getColumnName(18) + "=?", new String[]{(String) it.next()});
                }
                ContentValues contentValues = new ContentValues();
                Iterator it2 = updateBatch.iterator();
                while (it2.hasNext()) {
                    PooledRow pooledRow = (PooledRow) it2.next();
                    // One ContentValues is reused, so it's cleared for each row. A copy with no
                    // changed fields writes nothing but is still released.
                    contentValues.clear();
                    pooledRow.fillContentValues(contentValues);
                    if (contentValues.size() > 0) {
                        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
                        String str = "a";
                        StringBuilder sb = new StringBuilder();
                        sb.append(this.keyColumn);
                        sb.append("=");
                        // The id is a long appended to the WHERE: id 42 gives the key column name
                        // followed by "=42".
                        sb.append(pooledRow.getId());
                        writableDatabase.update(str, contentValues, sb.toString(), null);
                    }
                    // Drops the reference taken when scheduleUpdate queued this copy.
                    pooledRow.release();
                }
                this.helper.getWritableDatabase().setTransactionSuccessful();
                this.helper.getWritableDatabase().endTransaction();
            }
            this.rwLock.writeLock().unlock();
            Iterator it3 = deletedBatch.iterator();
            while (it3.hasNext()) {
                deleteDirectory((String) it3.next());
            }
            updateBatch.clear();
            deletedBatch.clear();
        }
    }

    /**
     * Queues the row's changes for the worker. If a copy for the same id is queued, the new
     * changes are merged into it with copyChangedFrom, so several updates before the worker runs
     * become one UPDATE. Otherwise a pooled copy is made and given a reference the worker
     * releases; the caller's row isn't kept. Listeners get dispatchRow with the caller's row at
     * once, before the write.
     */
    public void scheduleUpdate(PooledRow pooledRow) {
        synchronized (this.pendingUpdates) {
            Row row = this.pendingUpdates.get(pooledRow.getId());
            if (row != null) {
                ((PooledRow) row).copyChangedFrom(pooledRow);
            } else {
                PooledRow pooledRowObtainCopy = PooledRow.obtainCopy(pooledRow);
                pooledRowObtainCopy.addRef();
                this.pendingUpdates.put(pooledRow.getId(), pooledRowObtainCopy);
            }
        }
        synchronized (this.queueLock) {
            this.pending = true;
            this.queueLock.notify();
        }
        ReceiverRegistry.getInstance().dispatchRow(pooledRow);
    }

    /**
     * Creates data, tree_files, db_files and thumb under the app's files directory. Only dataDir
     * is checked outside the StorageLock monitor; each field is checked again inside, so
     * concurrent first callers create each directory once. An existing directory is simply reused.
     */
    public static void ensureDirectories() {
        if (dataDir == null) {
            synchronized (StorageLock.class) {
                File filesDir = TransferService.getContext().getFilesDir();
                if (dataDir == null) {
                    File file = new File(filesDir, "data");
                    dataDir = file;
                    file.mkdir();
                }
                if (treeDir == null) {
                    File file2 = new File(filesDir, "tree_files");
                    treeDir = file2;
                    file2.mkdir();
                }
                if (dbDir == null) {
                    File file3 = new File(filesDir, "db_files");
                    dbDir = file3;
                    file3.mkdir();
                }
                if (thumbDir == null) {
                    File file4 = new File(filesDir, "thumb");
                    thumbDir = file4;
                    file4.mkdir();
                }
            }
        }
    }

    /**
     * Deletes the files directly inside dbDir/<name>, then the directory itself. A missing
     * directory makes listFiles return null, and nothing is deleted.
     */
    public static void deleteDirectory(String str) {
        ensureDirectories();
        File file = new File(dbDir, str);
        File[] fileArrListFiles = file.listFiles();
        if (fileArrListFiles != null) {
            for (int i = 0; i < fileArrListFiles.length; i++) {
                fileArrListFiles[i].delete();
            }
        }
        file.delete();
    }

    /**
     * Deletes the ".tree" and ".list" files for one id; a file that doesn't exist is skipped.
     */
    public static void deleteTreeAndList(String str, long j) {
        getFile(str, j, ".tree").delete();
        getFile(str, j, ".list").delete();
    }

    /**
     * Builds dbDir/<name>/<id><suffix>: getFile("s1", 42, ".tree") gives dbDir/s1/42.tree. Only
     * the base directories are created, not the per-name folder or the file.
     */
    public static File getFile(String str, long j, String str2) {
        ensureDirectories();
        File file = new File(dbDir, str);
        return new File(file, j + str2);
    }

    /**
     * Creates the single instance lazily under the class monitor; creating it also starts the
     * worker thread.
     */
    public static CacheDatabase getInstance() {
        CacheDatabase cacheDatabase = instance;
        if (cacheDatabase != null) {
            return cacheDatabase;
        }
        synchronized (CacheDatabase.class) {
            if (instance == null) {
                instance = new CacheDatabase();
            }
        }
        return instance;
    }

    /**
     * Column 22 holds the group tag of the access point the transfer runs on, which the exchange
     * screens select their rows by; 0 without one.
     */
    public static long groupTag() {
        // Without access point info the tag is 0, and both insert methods store that 0.
        APInfo info = WifiService.getInstance().getApInfo();
        return info != null ? info.getGroupTag() : 0L;
    }

    /**
     * The field is null until ensureDirectories has run, so that call comes first.
     */
    public static File getThumbDir() {
        ensureDirectories();
        return thumbDir;
    }
}
