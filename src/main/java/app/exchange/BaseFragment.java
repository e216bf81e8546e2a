/*
 * Base fragment behaviour: handleBackPress declines by returning false, and handleIntent ignores
 * the intent unless a subclass overrides it.
 */
package app.exchange;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.util.BackInterceptor;

public class BaseFragment extends Fragment implements BackInterceptor {
    @Override
    public boolean handleBackPress() {
        return false;
    }

    public void handleIntent(Intent in) {
    }
}
