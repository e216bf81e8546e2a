/*
 * Keeps only the c_2 helper passed in and reports isSettled as the result of its i(). The pager
 * and recycler view arguments are not stored.
 */
package app.layout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.viewpager2.widget.c_2;

public final class PagerStateHolder {
    public final c_2 scrollHelper;

    public PagerStateHolder(ViewPager2 pager, c_2 helper, RecyclerView recyclerView) {
        this.scrollHelper = helper;
    }

    public boolean isSettled() {
        return scrollHelper.i();
    }
}
