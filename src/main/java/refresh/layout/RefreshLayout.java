/*
 * Refresh container interface whose setters and finishRefresh return the layout for chaining;
 * finishRefresh takes a delay and whether the refresh succeeded, and animateSpring returns a
 * ValueAnimator for an offset.
 */
package refresh.layout;

import android.animation.ValueAnimator;

import com.scwang.smart.refresh.layout.constant.RefreshState;

public interface RefreshLayout {

    RefreshContent getRefreshContent();

    RefreshLayout setState(RefreshState state);

    RefreshLayout setRefreshHeader(RefreshHeader header, int width);

    RefreshLayout finishRefresh(int delay, boolean success);

    RefreshLayout resetNoMoreData();

    ValueAnimator animateSpring(int offset);


}
