package viewmodel;

import android.view.View;

import savedstatetags.TagIds;

public class SavedStateTagSetter {
    /**
     * Sets the given owner on {@link View#setTag(int, Object)}
     *
     * @param view            view to set tag
     * @param savedStateOwner the owner to set on {@code view}
     */
    public static void setSavedStateOwner(View view,
                                          FileExtensions savedStateOwner) {
        // Uses the id from savedstatetags.TagIds; readers must use that same id, and a later call
        // replaces the owner.
        view.setTag(TagIds.OWNER, savedStateOwner);
    }
}
