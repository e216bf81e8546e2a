/*
 * Builds a RefreshFooter for a given Context and RefreshContent.
 */
package app.transfer.listener;

import android.content.Context;

import refresh.layout.RefreshContent;
import refresh.layout.RefreshFooter;

public interface TaskFactory {
    RefreshFooter createTask(Context context, RefreshContent content);
}
