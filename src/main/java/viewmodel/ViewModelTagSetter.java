package viewmodel;

import android.view.View;

import androidx.lifecycle.viewmodel.R;

public class ViewModelTagSetter {
    /**
     * Sets the {@link HasViewModelStore} on {@link View#setTag(int, Object)}
     *
     * @param view           view to set tag
     * @param viewModelStoreOwner The {@link HasViewModelStore} to set on {@code view}
     */
    public static void setViewModelOwner(View view,
                                         HasViewModelStore viewModelStoreOwner) {
        // Uses the id from the viewmodel library's R, not the savedstate one; readers must use this
        // id, and a later call replaces the owner.
        view.setTag(R.id.view_tree_view_model_store_owner, viewModelStoreOwner);
    }
}
