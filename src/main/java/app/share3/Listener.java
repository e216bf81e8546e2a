/*
 * Receiver interface for broadcast task-group events, pooled row updates and string keys.
 */
package app.share3;

import app.transfer2.TaskGroup;

public interface Listener {

    void onEvent(TaskGroup event);

    void onRow(PooledRow row);

    void onKey(String key);
}
