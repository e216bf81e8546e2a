package app.transfer.listener;

import refresh.layout.RefreshFooter;
import refresh.layout.RefreshTask;

/**
 * Combines the start, ready and refresh-state callbacks with per-task progress, speed, pause,
 * retry, skip, error and waiting events.
 */
public interface TransferCallback extends TaskStartListener, TaskReadyListener, RefreshStateListener {
    void onProgressUpdated(RefreshTask task, int current, int total);
    void onTaskProgress(RefreshFooter task, boolean success, float progress, int current, int total, int speed);
    void onTaskSpeed(RefreshTask task, boolean success, float progress, int current, int total, int speed);
    void onTaskPaused(RefreshFooter task, boolean paused);
    void onTaskRetry(RefreshFooter task, int count, int delay);
    void onTaskSkipped(RefreshTask task, boolean success);
    void onTaskError(RefreshTask task, int error, int details);
    void onTaskWaiting(RefreshFooter task, int index, int total);
}
