/*
 * Unit of work that holds its row plus a PooledRow of pending edits. setValue writes to both, so
 * the pending copy records which columns changed. delete and stopWithError mark the task stopped
 * and store an error code, which setStatus then puts in place of later statuses.
 */
package app.share3;

public abstract class Task {

    public Row row;
    public int errorCode;
    public PooledRow pendingValues;
    public boolean deleted;
    public boolean stopped;

    public Task(Row row) {
        this.row = row;
        this.pendingValues = new PooledRow(row);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isStopped() {
        return stopped;
    }

    public synchronized void delete() {
        stopped = true;
        deleted = true;
        errorCode = 300;
        onStop();
    }

    public synchronized void stopWithError(int errorCode, boolean runOnStop) {
        stopped = true;
        this.errorCode = errorCode;
        if (runOnStop) {
            onStop();
        }
    }

    public void setValue(Object obj, int i) {
        row.setIfChanged(obj, i);
        pendingValues.setIfChanged(obj, i);
    }

    public void setStatus(int status) {
        // Once stopped, any non-zero status becomes the stored error code: after delete,
        // setStatus(40) writes 300, while 0 is kept.
        if (stopped && status != 0) {
            status = errorCode;
        }
        setValue(status, 12);
    }

    public abstract void execute();

    public abstract void onStop();

}
