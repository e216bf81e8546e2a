/*
 * Notified with the RefreshContent once it becomes ready.
 */
package app.transfer.listener;

import refresh.layout.RefreshContent;

public interface TaskReadyListener {
    void onTaskReady(RefreshContent content);
}
