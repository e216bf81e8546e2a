package viewmodel;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import monitor.StorageMonitor;

/**
 * The storage browser: the stack of paths from the root to the folder shown, whose last entry
 * StorageMonitor lists and watches.
 */
public class FileViewModel extends StorageMonitor {

    public final List<PathItem> paths = new ArrayList<>();

    public FileViewModel(Application application) {
        super(application);
    }

    public void setRoot(PathItem root) {
        paths.clear();
        paths.add(root);
        setPath(root.scheme);
    }

    public void push(PathItem item) {
        paths.add(item);
        setPath(item.scheme);
    }

    public void open(PathItem item) {
        push(item);
    }

    public void pop() {
        if (paths.size() > 1) {
            paths.remove(paths.size() - 1);
            setPath(paths.get(paths.size() - 1).scheme);
        }
    }

    public void back() {
        pop();
    }

    public boolean isRoot() {
        return paths.size() <= 1;
    }

    public List<PathItem> getPaths() {
        return paths;
    }

    public List<PathItem> getPathItems() {
        return paths;
    }

    /** Goes back to the path at index; false when that is already the folder shown. */
    public boolean navigateToIndex(int index) {
        if (index < 0 || index >= paths.size() - 1) {
            return false;
        }
        while (paths.size() > index + 1) {
            paths.remove(paths.size() - 1);
        }
        setPath(paths.get(index).scheme);
        return true;
    }

    public boolean jumpTo(int index) {
        return navigateToIndex(index);
    }
}
