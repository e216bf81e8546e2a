/*
 * Builds a RefreshHeader for a given Context and RefreshContent.
 */
package app.transfer.listener;

import android.content.Context;

import refresh.layout.RefreshContent;
import refresh.layout.RefreshHeader;

public interface TaskCreator {
    RefreshHeader createSession(Context context, RefreshContent content);
}
