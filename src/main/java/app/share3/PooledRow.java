/*
 * Row subclass that records which columns changed and is reused through a static free list. obtain
 * takes a row from the list or allocates one. release counts references down, and recycle clears
 * the row and pushes it back, up to 50 entries. The changed set drives fillContentValues,
 * computeChanges and copyChangedFrom, so a row passes on only its edits.
 */
package app.share3;

import android.content.ContentValues;

import app.transfer2.DbColumn;

public class PooledRow extends Row {

    private static final int MAX_POOL_SIZE = 50;
    /**
     * Head of the free list, linked through nextInPool; it is read and written only under
     * poolLock, together with poolSize.
     */
    public static PooledRow pool;
    public static int poolSize;
    public static final Object poolLock = new Object();

    public PooledRow nextInPool;
    public int refCount;
    public int changedColumns = 0;

    public PooledRow(Row row) {
        super(row);
    }

    /**
     * A row taken from the pool has every value nulled by recycle, while a freshly allocated one
     * holds column defaults, so callers fill it as obtainCopy does.
     */
    public static PooledRow obtain() {
        PooledRow row;
        synchronized (poolLock) {
            if (pool != null) {
                row = pool;
                pool = row.nextInPool;
                row.nextInPool = null;
                poolSize--;
            } else {
                row = new PooledRow();
            }
        }
        return row;
    }

    public static PooledRow obtainCopy(PooledRow row) {
        PooledRow copy = obtain();
        copy.copyFrom(row);
        return copy;
    }

    /**
     * Clears values and the changed set before the push, so a pooled row keeps nothing from its
     * last use; once 50 rows are pooled the row is left for collection.
     */
    public final void recycle() {
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            values[i] = null;
        }

        changedColumns = CacheValidator.none();

        synchronized (poolLock) {
            if (poolSize < MAX_POOL_SIZE) {
                nextInPool = pool;
                pool = this;
                poolSize++;
            }
        }
    }

    /**
     * A count of 0 or 1 recycles the row; higher counts are only decremented. Example: one addRef
     * then release recycles, while two addRef calls then release leave refCount at 1.
     */
    public synchronized void release() {
        if (refCount < 2) {
            refCount = 0;
            recycle();
        } else {
            refCount--;
        }
    }

    public synchronized void addRef() {
        refCount++;
    }

    public void markColumn(int column) {
        changedColumns = CacheValidator.withBit(changedColumns, column);
    }

    /**
     * Writes only changed columns: String values go in as strings and Number values as long, while
     * null or other types are skipped.
     */
    public void fillContentValues(ContentValues values) {
        if (isUnchanged()) {
            return;
        }

        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            if (CacheValidator.isSet(changedColumns, i)) {
                if (this.values[i] instanceof String) {
                    DbColumn column = DbColumn.columnAt(i);
                    values.put(column.columnName, (String) this.values[i]);
                } else if (this.values[i] instanceof Number) {
                    DbColumn column = DbColumn.columnAt(i);
                    values.put(column.columnName, ((Number) this.values[i]).longValue());
                }
            }
        }
    }

    /**
     * Applies this row's changed columns to row only when both ids match, and returns the columns
     * row actually accepted; with no changes or a different id it returns the empty set.
     */
    public int computeChanges(Row row) {
        int changed = CacheValidator.none();
        int cols = this.changedColumns;
        if (!CacheValidator.isEmpty(cols)) {
            if (getId() == row.getId()) {
                for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
                    if (CacheValidator.isSet(cols, i)) {
                        if (row.setIfChanged(values[i], i)) {
                            changed = CacheValidator.withBit(changed, i);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Merges rather than replaces: columns already marked here stay marked, and only the columns
     * marked in other are copied and added.
     */
    public void copyChangedFrom(PooledRow other) {
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            if (CacheValidator.isSet(other.changedColumns, i)) {
                this.values[i] = other.values[i];
                changedColumns = CacheValidator.withBit(changedColumns, i);
            }
        }
    }

    @Override
    public boolean setIfChanged(Object obj, int i) {
        boolean ok = super.setIfChanged(obj, i);
        if (ok) {
            changedColumns = CacheValidator.withBit(changedColumns, i);
        }
        return ok;
    }

    public void clearChanged() {
        changedColumns = CacheValidator.none();
    }

    public void copyValues(Row row) {
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            this.values[i] = row.values[i];
        }
    }

    /**
     * Unlike copyChangedFrom, this replaces all values and the whole changed set with those of
     * other.
     */
    public void copyFrom(PooledRow other) {
        copyValues(other);
        changedColumns = other.changedColumns;
    }

    public boolean isUnchanged() {
        return CacheValidator.isEmpty(changedColumns);
    }

    public boolean isAnyColumnChanged(int columnMask) {
        return CacheValidator.intersects(changedColumns, columnMask);
    }

    public PooledRow() {}

}
