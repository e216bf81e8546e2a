package viewmodel;

import androidx.lifecycle.ViewModelStore;

/**
 * Defines an object that has an {@link ViewModelStore}.
 */
public interface HasViewModelStore {
    /**
     * Returns owned {@link ViewModelStore}
     *
     * @return a {@code ViewModelStore}
     */
    ViewModelStore getViewModelStore();
}
