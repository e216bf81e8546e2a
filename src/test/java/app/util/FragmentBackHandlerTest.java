/*
 * Checks the order that handleActivityBack uses. A visible fragment implementing BackInterceptor
 * is asked first, and its answer is returned. A hidden fragment is skipped. When nothing consumes
 * the press, a back-stack entry is popped and the call returns true. Page counts how often it is
 * asked and answers with whatever consume holds.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentBackHandlerTest {
    /**
     * A minimal fragment added to the content view: consume sets its answer to handleBackPress,
     * and asked counts the calls.
     */
    public static class Page extends Fragment implements BackInterceptor {
        public boolean consume;
        public int asked;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Returns a view so the fragment has one attached and can count as visible.
            return new View(inflater.getContext());
        }

        @Override
        public boolean handleBackPress() {
            asked++;
            return consume;
        }
    }

    @Test
    public void visibleInterceptorFirstThenBackStack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.consume = true;
        assertTrue(FragmentBackHandler.handleActivityBack(activity));
        page.consume = false;
        // When the interceptor declines and the back stack is empty, the handler returns false.
        assertFalse(FragmentBackHandler.handleActivityBack(activity));
        assertEquals(2, page.asked);

        activity.getSupportFragmentManager().beginTransaction().hide(page).commitNow();
        // A hidden fragment is not asked, so the counter stays at 2.
        assertFalse(FragmentBackHandler.handleActivityBack(activity));
        assertEquals(2, page.asked);

        // Showing the fragment again inside a back-stack transaction leaves one entry; with
        // consume still false, the handler pops that entry and returns true. commit is
        // asynchronous, so pending transactions are run both before and after.
        activity.getSupportFragmentManager().beginTransaction().show(page).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(FragmentBackHandler.handleActivityBack(activity));
        activity.getSupportFragmentManager().executePendingTransactions();
        // A count of zero confirms that the entry was popped.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
