/*
 * Routes a back press from an activity or a parent fragment down to its fragments, then falls back
 * to popping the back stack. The caller does its default back action only when false comes back.
 */
package app.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Offers the back press to the visible fragments, topmost first, then to the back stack.
 */
public class FragmentBackHandler {
    public static boolean handleActivityBack(FragmentActivity activity) {
        return handleBack(activity.getSupportFragmentManager());
    }

    public static boolean handleBackInChildren(Fragment fragment) {
        return handleBack(fragment.getChildFragmentManager());
    }

    /**
     * True when a visible BackInterceptor consumed it or a back-stack entry was popped.
     */
    public static boolean handleBack(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        // The list is walked from the end, so fragments added later are asked first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Hidden fragments are skipped even if they implement BackInterceptor.
            if (fragment.isVisible() && fragment instanceof BackInterceptor
                    && ((BackInterceptor) fragment).handleBackPress()) {
                return true;
            }
        }
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous; the stack changes after this returns.
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
