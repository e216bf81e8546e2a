package viewmodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to store {@code ViewModels}.
 * <p>
 * An instance of {@code ViewModelStore} should be retained by an instance of {@link HasViewModelStore}.
 */
public class ViewModelStore {

    public final HashMap<String, TransferScheduler> mMap = new HashMap<>();

    /**
     * Replacing a key calls onCleared on the previous value; putting the same instance again
     * clears that instance while it stays stored.
     */
    public final void put(String key, TransferScheduler viewModel) {
        TransferScheduler oldViewModel = mMap.put(key, viewModel);
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }
    }

    public final TransferScheduler get(String key) {
        return mMap.get(key);
    }

    /**
     * Returns a copy, so callers can iterate while the store changes.
     */
    public Set<String> keys() {
        return new HashSet<>(mMap.keySet());
    }

    /**
     * Clears internal storage and notifies ViewModels that they are no longer used.
     */
    public final void clear() {
        for (TransferScheduler vm : mMap.values()) {
            vm.clear();
        }
        mMap.clear();
    }
}
