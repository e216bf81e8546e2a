/*
 * Receives a content view together with its old and new refresh state on each change.
 */
package app.transfer.listener;

import com.scwang.smart.refresh.layout.constant.RefreshState;

import refresh.layout.RefreshContent;

public interface RefreshStateListener {
    void onRefreshStateChanged(RefreshContent content, RefreshState oldState, RefreshState newState);
}
