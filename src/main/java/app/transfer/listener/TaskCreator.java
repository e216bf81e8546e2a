package app.transfer.listener;

import android.content.Context;

import refresh.layout.RefreshContent;
import refresh.layout.RefreshTask;

/**
 * Creates a RefreshTask session for the given content in the given context.
 */
public interface TaskCreator {
    RefreshTask createSession(Context context, RefreshContent content);
}
