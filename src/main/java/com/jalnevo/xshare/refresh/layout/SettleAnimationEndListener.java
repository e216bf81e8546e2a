/*
 * Runs when a settle animation ends, or at once when SettleAnimationTask starts none: clears J0,
 * calls B(true) if the task auto-refreshes, and moves C0 from LoadFinish to None.
 */
package com.jalnevo.xshare.refresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.jalnevo.xshare.refresh.layout.constant.RefreshState;

public class SettleAnimationEndListener extends AnimatorListenerAdapter {
    public final SettleAnimationTask settleTask;

    public SettleAnimationEndListener(SettleAnimationTask task) {
        this.settleTask = task;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A null animation means none was started; a zero-duration one is ignored, so an animator
        // zeroed before cancel triggers nothing.
        if (animation == null || animation.getDuration() != 0L) {
            ScrollSettleTask scrollTask = settleTask.scrollTask;
            SmartRefreshLayout refreshLayout = scrollTask.refreshLayout;
            refreshLayout.J0 = false;
            if (scrollTask.autoRefresh) {
                refreshLayout.B(true);
            }
            ScrollSettleTask finalTask = settleTask.scrollTask;
            if (finalTask.refreshLayout.C0 == RefreshState.LoadFinish) {
                finalTask.refreshLayout.z(RefreshState.None);
            }
        }
    }
}
