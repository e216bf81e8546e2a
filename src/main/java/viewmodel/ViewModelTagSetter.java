package viewmodel;

import android.view.View;

import viewmodeltags.TagIds;

public class ViewModelTagSetter {
    /**
     * Sets the {@link HasViewModelStore} on {@link View#setTag(int, Object)}
     *
     * @param view           view to set tag
     * @param viewModelStoreOwner The {@link HasViewModelStore} to set on {@code view}
     */
    public static void setViewModelOwner(View view,
                                         HasViewModelStore viewModelStoreOwner) {
        // Uses the id from viewmodeltags.TagIds, not the savedstatetags one; readers must use this
        // id, and a later call replaces the owner.
        view.setTag(TagIds.OWNER, viewModelStoreOwner);
    }
}
