/*
 * Tracks one transfer row and writes its pending column changes to the database in batches. The
 * sender records progress through setValue. Writes happen only when the position has moved 64 KiB
 * past the last write or 1.5 s have gone by.
 */
package app.proxy;

import android.os.SystemClock;

import app.share3.CacheDatabase;
import app.share3.Row;
import app.share3.Task;

public class LoadTask extends Task {
    public long nextOffset;
    public ChunkSender sender;
    public long expireTime;

    public LoadTask(Row task) {
        super(task);
    }

    @Override
    public void execute() {
        // Column 12 is always marked, so it is written with every batch. A deleted task never
        // writes.
        if (!pendingValues.isUnchanged() && !deleted) {
            pendingValues.markColumn(12);
            CacheDatabase.getInstance().scheduleUpdate(pendingValues);
            pendingValues.clearChanged();
        }
    }

    @Override
    public void onStop() {
        sender.stop();
    }

    public void refreshIfStale(long currentPosition) {
        if (pendingValues.isUnchanged()) {
            return;
        }
        // Skipped while the position is still short of the 64 KiB mark and the 1.5 s deadline has
        // not passed. For example, a write at 1,000,000 waits until 1,065,536.
        if (nextOffset > currentPosition && expireTime >= SystemClock.elapsedRealtime()) {
            return;
        }
        execute();
        updateOffset(currentPosition);
    }

    public void updateOffset(long currentPosition) {
        nextOffset = currentPosition + 65536L;
        expireTime = SystemClock.elapsedRealtime() + 1500L;
    }

    public interface TaskListener {
        void onStart(LoadTask loaderTask);

        void onFinish(LoadTask loaderTask);
    }

}
