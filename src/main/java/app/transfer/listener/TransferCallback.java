/*
 * Single listener combining the start, ready and refresh-state interfaces with per-task progress,
 * speed, pause, retry, skip, error and waiting events. Some events carry a RefreshHeader and
 * others a RefreshFooter, so an implementer must handle both kinds.
 */
package app.transfer.listener;

import refresh.layout.RefreshFooter;
import refresh.layout.RefreshHeader;

public interface TransferCallback extends TaskStartListener, TaskReadyListener, RefreshStateListener {
    void onProgressUpdated(RefreshHeader task, int current, int total);
    void onTaskProgress(RefreshFooter task, boolean success, float progress, int current, int total, int speed);
    void onTaskSpeed(RefreshHeader task, boolean success, float progress, int current, int total, int speed);
    void onTaskPaused(RefreshFooter task, boolean paused);
    void onTaskRetry(RefreshFooter task, int count, int delay);
    void onTaskSkipped(RefreshHeader task, boolean success);
    void onTaskError(RefreshHeader task, int error, int details);
    void onTaskWaiting(RefreshFooter task, int index, int total);
}
