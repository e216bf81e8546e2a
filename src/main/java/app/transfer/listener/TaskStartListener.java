/*
 * Notified with the RefreshContent when its task starts.
 */
package app.transfer.listener;

import refresh.layout.RefreshContent;

public interface TaskStartListener {
    void onTaskStart(RefreshContent content);
}
