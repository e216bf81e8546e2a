/*
 * Starts work for a RefreshContent using the supplied Context.
 */
package app.transfer.listener;

import android.content.Context;

import refresh.layout.RefreshContent;

public interface TaskStarter {
    void start(Context context, RefreshContent content);
}
