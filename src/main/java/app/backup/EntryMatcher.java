/*
 * Sends selection queries and changes for a page on to MediaRepository and passes change events to
 * registered observers. The stored type is not consulted here; selection is read and written only
 * through the repository. The copy-on-write list lets an observer register or remove itself during
 * a notify loop without a concurrent-modification error.
 */
package app.backup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selection of one item type (a page's "presenter"): it asks and changes the repository's
 * selection and tells the pages that show that type.
 */
public class EntryMatcher {

    public interface Observer {
        void onItemUpdated(EntryMatcher matcher, FileItem item, boolean selected);

        void onDataChanged(EntryMatcher matcher);
    }

    public final int type;
    public final MediaRepository repository;
    public final List<Observer> observers = new CopyOnWriteArrayList<>();

    public EntryMatcher(MediaRepository repository, int type) {
        this.repository = repository;
        this.type = type;
    }

    public void register(Observer observer) {
        // A second register of the same observer is ignored, so each event reaches it once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void attach(Observer observer) {
        register(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public boolean matches(FileItem item) {
        return repository.isSelected(item);
    }

    public boolean isItemSelected(FileItem item) {
        return matches(item);
    }

    /** Selects the item if it is not selected, else deselects it. */
    public void toggleItem(FileItem item, long time) {
        // Only the repository changes here; observers hear of it when notifyItemUpdated is called.
        repository.setSelected(item, !matches(item));
    }

    public void setItemsSelected(List<FileItem> items, boolean selected) {
        repository.setAllSelected(items, selected);
    }

    public void notifyItemUpdated(FileItem item, boolean selected) {
        // Observers are called in the order they registered.
        for (Observer observer : observers) {
            observer.onItemUpdated(this, item, selected);
        }
    }

    public void notifyDataChanged() {
        for (Observer observer : observers) {
            observer.onDataChanged(this);
        }
    }
}
