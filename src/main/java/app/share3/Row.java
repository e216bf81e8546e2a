/*
 * Fixed-size value array indexed by DbColumn position, filled with each column's default on
 * construction. Typed getters read fixed positions, and setIfChanged is the guarded write path
 * that PooledRow and Task build on. The cursor constructor fills values by column name and picks
 * long, String or int by the column kind.
 */
package app.share3;

import android.database.Cursor;

import app.transfer2.DbColumn;

public class Row {

    public Object[] values;

    public int getState() {
        return getInt(6);
    }

    public String getName() {
        return (String) values[1];
    }

    public long getSize() {
        return getLong(15);
    }

    public String getHash() {
        return (String) getValue(4);
    }

    public int getProgress() {
        return getInt(12);
    }

    public String getPath() {
        return (String) values[3];
    }

    public int getKind() {
        return getInt(7);
    }

    public long getId() {
        return getLong(0);
    }

    public String getMimeType() {
        return (String) values[9];
    }

    public String getKey() {
        return (String) values[18];
    }

    public String getDevice() {
        return (String) values[5];
    }

    public int getAttempts() {
        return getInt(23);
    }

    public String getAlias() {
        return (String) values[19];
    }

    public int getFlags() {
        return getInt(8);
    }

    /**
     * The slot must hold a non-null Number: null throws NullPointerException and any other type
     * throws ClassCastException.
     */
    public int getInt(int index) {
        return ((Number)values[index]).intValue();
    }

    public long getLong(int index) {
        return ((Number)values[index]).longValue();
    }

    public Object getValue(int index) {
        return values[index];
    }

    public void setValue(Object obj, int i) {
        values[i] = obj;
    }

    /**
     * A null value is first replaced by the column default. The value is stored, and true
     * returned, only when the matcher from MatchRules accepts the old and new values; otherwise
     * the row is unchanged.
     */
    public boolean setIfChanged(Object obj, int i) {
        if (obj == null) {
            obj = DbColumn.columnAt(i).defaultValue;
        }
        if (MatchRules.getMatcher(i, 1).matches(values[i], obj)) {
            values[i] = obj;
            return true;
        }
        return false;
    }

    public Row() {
        values = new Object[DbColumn.COLUMN_COUNT];
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            DbColumn dbColumn = DbColumn.columnAt(i);
            values[i] = dbColumn.defaultValue;
        }
    }

    /**
     * Copies element references into a fresh array, so the two rows do not share the array itself.
     */
    public Row(Row row) {
        this();
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            this.values[i] = row.values[i];
        }
    }

    /**
     * A ColumnIndex built once lets many rows from one cursor skip the per-column name lookups;
     * when null is passed, one is built just for this row.
     */
    public Row(Cursor cursor, ColumnIndex columnIndex) {
        this();
        if (columnIndex == null) {
            columnIndex = new ColumnIndex(cursor);
        }
        for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
            DbColumn dbColumn = DbColumn.columnAt(i);
            if (cursor.isNull(columnIndex.getIndex(i))) {
                values[i] = dbColumn.defaultValue;
            } else {
                int kind = dbColumn.kind;
                // Kind 1 reads a long, kind 0 a String and any other kind an int; SQL NULL cells
                // get the column default instead.
                if (kind == 1) {
                    values[i] = cursor.getLong(columnIndex.getIndex(i));
                } else if (kind == 0) {
                    values[i] = cursor.getString(columnIndex.getIndex(i));
                } else {
                    values[i] = cursor.getInt(columnIndex.getIndex(i));
                }
            }
        }
    }

    /**
     * Cursor position for each DbColumn, found by column name.
     */
    public static class ColumnIndex {
        public int[] indexes;

        public ColumnIndex(Cursor cursor) {
            indexes = new int[DbColumn.COLUMN_COUNT];
            for (int i = 0; i < DbColumn.COLUMN_COUNT; i++) {
                indexes[i] = cursor.getColumnIndex(DbColumn.columnAt(i).columnName);
            }
        }

        public int getIndex(int index) {
            return indexes[index];
        }

    }

}
