/*
 * A Task bound to one database row that persists its pending field changes through CacheDatabase.
 * It owns the TransferThread running it, and retryIfDue throttles writes by byte offset or elapsed
 * time.
 */
package app.transfer;

import android.os.SystemClock;

import app.share3.CacheDatabase;
import app.share3.Row;
import app.share3.Task;

public class TransferTask extends Task {
    public TransferListener listener;
    public TransferThread worker;
    public long retryOffset;
    public long retryDeadline;

    public TransferTask(Row row, TransferListener listener) {
        super(row);
        this.listener = listener;
    }

    @Override
    public void execute() {
        // Deleted tasks never write, and clearChanged keeps the same changes from being scheduled
        // twice.
        if (!pendingValues.isUnchanged() && !deleted) {
            CacheDatabase.getInstance().scheduleUpdate(pendingValues);
            pendingValues.clearChanged();
        }
    }

    @Override
    public void onStop() {
        if (worker != null) {
            worker.cancelWorker();
        }
    }

    public void clearWorker() {
        worker = null;
    }

    public void retryIfDue(long now) {
        // Writes when progress reaches retryOffset or 1.5 s have passed. For example,
        // scheduleRetry(0) sets the offset to 65536, so a call at 70000 writes and moves the next
        // offset to 135536.
        if (!pendingValues.isUnchanged() && (retryOffset <= now || retryDeadline < SystemClock.elapsedRealtime())) {
            execute();
            scheduleRetry(now);
        }
    }

    public void scheduleRetry(long now) {
        retryOffset = now + 64 * 1024;
        retryDeadline = SystemClock.elapsedRealtime() + 1500;
    }

    public void startWorker() {
        // At most one thread exists per task until clearWorker resets the field.
        if (worker == null) {
            worker = new TransferThread(this);
            worker.start();
        }
    }

    public interface TransferListener {
        void onTaskStarted(TransferTask task);

        void onTaskFinished(TransferTask task);
    }
}
