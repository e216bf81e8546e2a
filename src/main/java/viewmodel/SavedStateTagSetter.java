package viewmodel;

import android.view.View;

import androidx.savedstate.R;
import androidx.savedstate.SavedStateRegistryOwner;

public class SavedStateTagSetter {
    /**
     * Sets the given owner on {@link View#setTag(int, Object)}
     *
     * @param view            view to set tag
     * @param savedStateOwner the owner to set on {@code view}
     */
    public static void setSavedStateOwner(View view,
                                          SavedStateRegistryOwner savedStateOwner) {
        // Uses the id from the savedstate library's R; readers must use that same id, and a later call
        // replaces the owner.
        view.setTag(R.id.view_tree_saved_state_registry_owner, savedStateOwner);
    }
}
