/*
 * A Row for one transfer record, read through accessors whose indices match the positions in
 * DbColumn.COLUMNS, such as 10 for total_bytes and 20 for pkg. TaskGroup uses the state predicates
 * to sort tasks into buckets, and progress is computed from the current bytes over total_bytes.
 * Equality and hashing go by id alone.
 */
package app.transfer2;

import android.database.Cursor;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.share3.CacheFile;
import app.share3.Row;

/**
 * 传输并不是一次性完成的，他的完成需要经历一个过程。在这个过程中，数据的状态会随着不断变化。
 */
public class TransferTask extends Row
{
    public File cachedFile;

    public TransferTask(Row row)
    {
        super(row);
    }

    public TransferTask(Cursor cursor, ColumnIndex ci)
    {
        super(cursor, ci);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (o instanceof TransferTask)
        {
            // Tasks with the same id are equal even if their other values differ, which keeps
            // equals consistent with hashCode.
            return getId() == ((TransferTask) o).getId();
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Long.valueOf(getId()).hashCode();
    }

    /**
     * The File is built once from getMimeType() and reused on later calls.
     */
    public File getFile()
    {
        if (cachedFile == null)
            cachedFile = new File(getMimeType());
        return cachedFile;
    }

    public String getThumbPath()
    {
        return (String) getValue(2);
    }

    public long getTotalBytes()
    {
        return getLong(10);
    }

    public float getProgressFraction()
    {
        // A progress code of 0 counts as complete; otherwise, with cur_bytes 300, dir_cur_bytes
        // 200 and total_bytes 1000, the fraction is 0.5, and a zero total gives 0.
        if (getProgress() == 0)
        {
            return 1;
        }
        if (getTotalBytes() != 0)
        {
            return (float) getCurBytesTotal() / (float) getTotalBytes();
        }
        return 0;
    }

    public int getPercent()
    {
        if (getProgress() == 0)
        {
            return 100;
        }
        if (getTotalBytes() != 0)
        {
            // Multiplying by 100L first keeps the math in long and avoids truncation before the
            // division: 100 * 500 / 1000 = 50.
            return (int) (100L * getCurBytesTotal() / getTotalBytes());
        }
        return 0;
    }

    public List<File> listFiles2()
    {
        List<File> set = new LinkedList<>();
        // Flags 1 or 3 list the file's children, giving an empty list when listFiles returns null;
        // flag 2 reads the paths from the .list cache file; any other value yields the single
        // file.
        if (getFlags() == 1 || getFlags() == 3)
        {
            File file = getFile();
            File[] children = file.listFiles();
            if (children != null)
            {
                set.addAll(Arrays.asList(children));
            }
        } else if (getFlags() == 2)
        {
            // 多个文件时，路径逐行保存在列表缓存文件中
            CacheFile c = new CacheFile(this, ".list");
            c.openReader();
            String p;
            while ((p = c.readLine()) != null)
            {
                set.add(new File(p));
            }
            c.close();
        } else
        {
            set.add(getFile());
        }
        return set;
    }


    public boolean isDone()
    {
        return getState() == 5;
    }

    public boolean isWaiting()
    {
        return getState() == 1;
    }

    public boolean isPaused()
    {
        return getState() == 3;
    }

    public boolean isFailed()
    {
        return getState() == 2;
    }

    public boolean hasErrorCode()
    {
        return getProgress() >= 300;
    }

    /**
     * True exactly when TaskGroup would put the task in its other bucket.
     */
    public boolean isUnknownStatus()
    {
        return !isDone() && !isFailed() && !isWaiting() && !isPaused();
    }

    public int getVersion()
    {
        return getInt(21);
    }

    public String getPackageName()
    {
        return (String) getValue(20);
    }

    /**
     * Both columns are declared not null default 0 in DbColumn, which these Number casts rely on.
     */
    public long getCurBytesTotal()
    {
        return ((Number) values[11]).longValue() + ((Number) values[17]).longValue();
    }

    public int getDirCurIndex()
    {
        return getInt(14);
    }

    public int getDirCount()
    {
        return getInt(13);
    }

    public boolean isStopped()
    {
        return getProgress() == 20 ||
            getProgress() == 10;
    }
}
