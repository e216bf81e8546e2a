/*
 * Checks the children laid out by a LinearLayoutManager along its axis. isChildrenContiguous sorts
 * their start and end edges, margins included, and checks that they touch with no gaps.
 * hasChangingLayout walks a view subtree looking for a LayoutTransition still in progress.
 * shouldRelayout combines both: it answers false for a contiguous layout with more than one child,
 * and otherwise reports whether any child's subtree is still animating.
 */
package app.layout;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;
import java.util.Comparator;

public final class LayoutGapChecker {

    /**
     * Zero-margin params used for children without margin params, so their margins read as 0.
     */
    public static final ViewGroup.MarginLayoutParams emptyParams;
    public LinearLayoutManager layoutManager;

    public LayoutGapChecker(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Depth-first over the subtree; returns true at the first ViewGroup whose LayoutTransition is
     * changing layout. Plain views always give false.
     */
    public static boolean hasChangingLayout(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            LayoutTransition viewGroupLayoutTransition = viewGroup.getLayoutTransition();
            if (viewGroupLayoutTransition != null && viewGroupLayoutTransition.isChangingLayout()) {
                return true;
            }
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (hasChangingLayout(viewGroup.getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Zero children count as contiguous. Each sorted child must end exactly where the next begins.
     * The first must also start at or before 0, and the last must end at or past the first child's
     * own length. For example, vertical edges [0,100] and [100,250] give true, and [10,100] gives
     * false because it starts at 10.
     */
    public final boolean isChildrenContiguous() {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0)
            return true;

        boolean isHorizontal = layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;
        // Start and end of each child along the layout axis, margins included
        int[][] margins = new int[childCount][2];

        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            if (child == null)
                throw new IllegalStateException("null view contained in the view hierarchy");
            ViewGroup.MarginLayoutParams lp = child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) child.getLayoutParams()
                    : emptyParams;

            margins[i][0] = isHorizontal ? child.getLeft() - lp.leftMargin : child.getTop() - lp.topMargin;
            margins[i][1] = isHorizontal ? child.getRight() + lp.rightMargin : child.getBottom() + lp.bottomMargin;
        }

        Arrays.sort(margins, new Comparator<int[]>() {
            @Override
            public int compare(int[] o1, int[] o2) {
                // Orders the children by their start edge, since child order in the layout manager
                // need not follow position.
                return o1[0] - o2[0];
            }
        });

        for (int i = 1; i < childCount; i++) {
            if (margins[i - 1][1] != margins[i][0])
                return false;
        }

        int originalSize = margins[0][1] - margins[0][0];

        return margins[0][0] > 0 || margins[childCount - 1][1] < originalSize ? false : true;
    }

    public final boolean isAnyChildChanging() {
        int childCount = layoutManager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (hasChangingLayout(layoutManager.getChildAt(i)))
                return true;
        }
        return false;
    }

    /**
     * With one child or none, or with a gap, the answer is whether any child's subtree is
     * mid-transition. A contiguous layout of two or more children always gives false.
     */
    public boolean shouldRelayout() {
        return (isChildrenContiguous() && layoutManager.getChildCount() > 1) ? false : isAnyChildChanging();
    }

    static {
        ViewGroup.MarginLayoutParams pp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pp.setMargins(0, 0, 0, 0);
        emptyParams = pp;
    }
}
