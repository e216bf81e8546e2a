/*
 * Second stage after ScrollSettleTask: chooses how the layout's offset b returns to rest and hands
 * the outcome to a SettleAnimationEndListener. It asks B0.f for an animator toward 0 or toward
 * -n0, or resets directly through B0 when b is 0 or y0.a supplied a listener; with no animator the
 * end listener runs at once with null.
 */
package com.jalnevo.xshare.refresh.layout;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import com.jalnevo.xshare.refresh.layout.constant.RefreshState;

public class SettleAnimationTask implements Runnable {
    public final ScrollSettleTask scrollTask;
    public final int targetOffset;

    public SettleAnimationTask(ScrollSettleTask scrollSettleTask, int targetOffset) {
        this.scrollTask = scrollSettleTask;
        this.targetOffset = targetOffset;
    }

    @Override
    public void run() {
        ScrollSettleTask scrollSettleTask = this.scrollTask;
        SmartRefreshLayout refreshLayout = scrollSettleTask.refreshLayout;
        ValueAnimator.AnimatorUpdateListener updateAnimatorListener = null;
        // Only for a negative settle distance with O set; y0.a may return a listener, which is
        // called once with a fresh 0-to-0 animator.
        if (refreshLayout.O && targetOffset < 0) {
            updateAnimatorListener = refreshLayout.y0.a(refreshLayout.b);
            if (updateAnimatorListener != null) {
                updateAnimatorListener.onAnimationUpdate(ValueAnimator.ofInt(0, 0));
            }
        }
        ValueAnimator animator = null;
        AnimatorListenerAdapter endListener = new SettleAnimationEndListener(this);
        ScrollSettleTask scrollTaskX = this.scrollTask;
        SmartRefreshLayout refreshLayout2 = scrollTaskX.refreshLayout;
        int behindDistance = refreshLayout2.b;
        if (behindDistance > 0) {
            animator = refreshLayout2.B0.f(0);
        } else if (updateAnimatorListener == null && behindDistance != 0) {
            if (scrollTaskX.autoRefresh && refreshLayout2.H) {
                int loadMoreHeight = refreshLayout2.n0;
                // Example: n0 = 200 and b = -250 animates to -200; b = -150 is already within
                // range and only calls z(None).
                if (behindDistance < -loadMoreHeight) {
                    animator = refreshLayout2.B0.f(-loadMoreHeight);
                } else {
                    refreshLayout2.z(RefreshState.None);
                }
            } else {
                animator = refreshLayout2.B0.f(0);
            }
        } else {
            // Reached when b is 0, or b is not positive and y0.a gave a listener; N0 is zeroed and
            // cancelled before the offset is reset.
            if (refreshLayout2.N0 != null) {
                refreshLayout2.N0.setDuration(0L);
                this.scrollTask.refreshLayout.N0.cancel();
                this.scrollTask.refreshLayout.N0 = null;
            }
            this.scrollTask.refreshLayout.B0.d(0, false);
            this.scrollTask.refreshLayout.B0.b(RefreshState.None);
        }

        if (animator != null) {
            animator.addListener(endListener);
        } else {
            // Also covers B0.f returning null.
            endListener.onAnimationEnd(null);
        }

    }
}
