/*
 * Operations a refresh layout gives its parts: wiring the views, moving the spinner to an offset
 * over a duration, forwarding touch events, toggling nested scrolling and reporting whether it is
 * loading or being dragged.
 */
package refresh.layout;

import app.transfer.listener.ViewFilter;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * 核心刷新功能类
 */
public interface RefreshKernel {

    /**
     * 设置视图
     */
    void setupViews(RefreshLayout layout, View leftView, View content);

    /**
     * 刷新布局
     */
    View getView();

    void setRefreshCallback(ViewFilter filter);

    View getHeaderView();

    void moveSpinner(int spinnerY, int duration, int extendHeight);

    void setNestedScrollEnabled(boolean isNestedScrollEnabled);

    boolean isLoading();

    void handleTouch(MotionEvent t);

    boolean isDragging();

    ValueAnimator.AnimatorUpdateListener createAnimatorUpdater(int boundedDragOffset);
}
