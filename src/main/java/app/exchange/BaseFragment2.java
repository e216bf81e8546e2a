/*
 * Base fragment for paged screens: it carries a public page name and a no-op page-change hook, and
 * it hands back presses to the child fragments.
 */
package app.exchange;

import androidx.fragment.app.Fragment;

import app.util.BackInterceptor;
import app.util.FragmentBackHandler;

public abstract class BaseFragment2 extends Fragment implements BackInterceptor {
    public String pageName;

    /**
     * Does nothing by default. Subclasses can override it to react when the given index becomes
     * the shown page.
     */
    public void onPageChanged(String index) {

    }

    /**
     * 是否拦截返回键, 交给子fragment处理
     */
    @Override
    public boolean handleBackPress() {
        return FragmentBackHandler.handleBackInChildren(this);
    }
}
