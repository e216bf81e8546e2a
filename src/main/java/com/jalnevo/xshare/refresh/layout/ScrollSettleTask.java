/*
 * Finishes a load on a SmartRefreshLayout in two runs of one Runnable. Step 0 clears leftover
 * states or cancels N0 after a footer drag, or, when C0 is Loading with x0 and y0 set, calls
 * z(LoadFinish) and reposts itself after delay. The later run takes a delay from x0.onFinish,
 * notifies e0, replays any tracked touch sequence and posts a SettleAnimationTask with the
 * distance to settle.
 */
package com.jalnevo.xshare.refresh.layout;

import android.view.MotionEvent;

import com.jalnevo.xshare.refresh.layout.constant.RefreshState;

import app.transfer.listener.TransferCallback;

import refresh.layout.RefreshFooter;

public class ScrollSettleTask implements Runnable {
    public final boolean autoRefresh;
    public final int delay;
    public final SmartRefreshLayout refreshLayout;
    public final boolean success;
    /**
     * Incremented only before reposting, so any later run takes the finishing branch.
     */
    public int step;

    public ScrollSettleTask(SmartRefreshLayout refreshLayout, int delayTime, boolean autoRefresh, boolean success) {
        this.refreshLayout = refreshLayout;
        this.delay = delayTime;
        this.autoRefresh = autoRefresh;
        this.success = success;
        this.step = 0;
    }

    public void run() {
        if (this.step == 0) {
            SmartRefreshLayout refreshLayout = this.refreshLayout;
            RefreshState state = refreshLayout.C0;
            if (state == RefreshState.None && refreshLayout.D0 == RefreshState.Loading) {
                refreshLayout.D0 = RefreshState.None;
            } else {
                if (refreshLayout.N0 == null || !(state.isDragging || state == RefreshState.LoadReleased) || !state.isFooter) {
                    if (state == RefreshState.Loading && refreshLayout.x0 != null && refreshLayout.y0 != null) {
                        // Returning skips the autoRefresh call below; on this path B(true) is left
                        // to SettleAnimationEndListener, if the second run gets that far.
                        this.step++;
                        refreshLayout.A0.postDelayed(this, this.delay);
                        this.refreshLayout.z(RefreshState.LoadFinish);
                        return;
                    }
                } else {
                    // SettleAnimationEndListener skips end events of zero-duration animations, so
                    // zeroing the duration before cancel keeps such a listener from acting.
                    refreshLayout.N0.setDuration(0L);
                    this.refreshLayout.N0.cancel();
                    this.refreshLayout.N0 = null;
                    if (refreshLayout.B0.f(0) == null) {
                        this.refreshLayout.z(RefreshState.None);
                    } else {
                        this.refreshLayout.z(RefreshState.PullUpCanceled);
                    }
                }
            }
            boolean refresh = this.autoRefresh;
            if (refresh) {
                this.refreshLayout.B(true);
            }

        } else {
            float downX;
            SmartRefreshLayout refreshLayout2 = this.refreshLayout;
            // A return of Integer.MAX_VALUE ends the task here: no replay and no
            // SettleAnimationTask.
            int delayed = refreshLayout2.x0.onFinish(refreshLayout2, this.success);
            SmartRefreshLayout smartRefreshLayout = this.refreshLayout;
            TransferCallback transferCallback = smartRefreshLayout.e0;
            if (transferCallback != null && smartRefreshLayout.x0 instanceof RefreshFooter) {
                transferCallback.onTaskPaused((RefreshFooter) smartRefreshLayout.x0, this.success);
            }
            if (delayed < Integer.MAX_VALUE) {
                int offset = this.refreshLayout.b;
                int startDelay;
                // The flag is set only when autoRefresh, H and y0.d() all hold and b is negative.
                if (this.autoRefresh && this.refreshLayout.H && this.refreshLayout.b < 0 && this.refreshLayout.y0.d()) {
                    startDelay = 1;
                } else {
                    startDelay = 0;
                }
                // Example: b = -300, n0 = 200 and the flag set give endOffset = max(-300, -200) =
                // -200 and a settle distance of -100; without the flag endOffset is 0 and the
                // distance is -300.
                int endOffset = startDelay != 0 ? Math.max(offset, -this.refreshLayout.n0) : 0;
                // startDelay is reused from here on as the distance to settle.
                startDelay = offset - endOffset;
                SmartRefreshLayout smartRefreshLayout2 = this.refreshLayout;
                if (smartRefreshLayout2.n || smartRefreshLayout2.h0) {
                    long currentTime = System.currentTimeMillis();
                    SmartRefreshLayout smartRefreshLayout3 = this.refreshLayout;
                    // Replays ACTION_DOWN then ACTION_MOVE at one timestamp; G decides whether
                    // both are shifted by the settle distance, and the down is also shifted by
                    // twice a_5.
                    if (smartRefreshLayout3.n) {
                        smartRefreshLayout3.i = smartRefreshLayout3.k;
                        smartRefreshLayout3.d = smartRefreshLayout3.b - startDelay;
                        smartRefreshLayout3.n = false;
                        downX = smartRefreshLayout3.j;
                        if (smartRefreshLayout3.G) {
                            offset = startDelay;
                        } else {
                            offset = 0;
                        }
                        float downY = smartRefreshLayout3.i + (float) offset + ((float) (smartRefreshLayout3.a_5 * 2));
                        SmartRefreshLayout.e(smartRefreshLayout3, MotionEvent.obtain(currentTime, currentTime, 0, downX, downY, 0));
                        SmartRefreshLayout smartRefreshLayout4 = this.refreshLayout;
                        SmartRefreshLayout.f(smartRefreshLayout4, MotionEvent.obtain(currentTime, currentTime, 2, smartRefreshLayout4.j, smartRefreshLayout4.k + (float) offset, 0));
                    }
                    SmartRefreshLayout smartRefreshLayout5 = this.refreshLayout;
                    if (smartRefreshLayout5.h0) {
                        // Closes the tracked gesture with an ACTION_UP at (j, k) and clears g0, h0
                        // and d.
                        smartRefreshLayout5.g0 = 0;
                        SmartRefreshLayout.g(smartRefreshLayout5, MotionEvent.obtain(currentTime, currentTime, 1, smartRefreshLayout5.j, smartRefreshLayout5.k, 0));
                        this.refreshLayout.h0 = false;
                        this.refreshLayout.d = 0;
                    }
                }
                long animationTime = 0L;
                SmartRefreshLayout smartRefreshLayout6 = this.refreshLayout;
                // b is read again after the replay; the delay from onFinish applies only while b
                // is negative, otherwise the settle is posted at once.
                this.refreshLayout.A0.postDelayed(new SettleAnimationTask(this, startDelay), smartRefreshLayout6.b < 0 ? (long) delayed : animationTime);
            }
        }
    }
}
