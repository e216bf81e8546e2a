/*
 * Keeps the picked items twice, in a list for pick order and in a hash set for lookup, plus one
 * EntryMatcher per item type made on first request. Every change goes through put, then tells the
 * matchers of the touched types and finally every SelectionListener; bulk changes tell each type
 * once, after all items are put. Items match by FileItem.equals, that is by type and path.
 */
package app.backup;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selection: the items picked for sending, in the order they were picked, with one matcher
 * per item type. getInstance() is the app-wide selection; the phone-clone scan fills instances
 * of its own and hands them over with release(other).
 */
public class MediaRepository {

    public static MediaRepository instance;

    /** Also handed out as is (getSelectedItems): the selected-files panel removes from it. */
    public final ArrayList<FileItem> selected = new ArrayList<>();
    /**
     * Mirrors selected for contains checks; isSelected rebuilds it from the list whenever their
     * sizes differ.
     */
    public final Set<FileItem> selectedSet = new HashSet<>();
    /**
     * Keyed by item type, for example 6 for files and folders; nothing here removes an entry.
     */
    public final SparseArray<EntryMatcher> presenters = new SparseArray<>();
    /**
     * Copy-on-write, so a listener can add or remove listeners while being told of a change
     * without breaking the loop.
     */
    public final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized MediaRepository getInstance() {
        if (instance == null) {
            instance = new MediaRepository();
        }
        return instance;
    }

    public synchronized EntryMatcher getPresenter(int type) {
        // The lock makes repeated calls with one type return the same matcher, even across
        // threads.
        EntryMatcher matcher = presenters.get(type);
        if (matcher == null) {
            matcher = new EntryMatcher(this, type);
            presenters.put(type, matcher);
        }
        return matcher;
    }

    public EntryMatcher createPresenter(int type) {
        return getPresenter(type);
    }

    public void addListener(SelectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isSelected(FileItem item) {
        // The list may have been changed directly; the set follows it again.
        if (selectedSet.size() != selected.size()) {
            selectedSet.clear();
            selectedSet.addAll(selected);
        }
        return selectedSet.contains(item);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public long getSelectedSize() {
        long size = 0;
        for (FileItem item : selected) {
            size += item.getSize();
        }
        return size;
    }

    public ArrayList<FileItem> getSelectedItems() {
        // A snapshot: later changes do not show in it, and removing from it deselects nothing.
        return new ArrayList<>(selected);
    }

    public ArrayList<FileItem> getSelectedFiles() {
        return new ArrayList<>(selected);
    }

    public ArrayList<FileItem> getAllItems() {
        // The live list: changes made through it skip put and notify nobody, and the set is
        // resynced only when isSelected next runs.
        return selected;
    }

    public int countByType(int type) {
        int count = 0;
        for (FileItem item : selected) {
            if (item.getType() == type) {
                count++;
            }
        }
        return count;
    }

    public long sizeByType(int type) {
        long size = 0;
        for (FileItem item : selected) {
            if (item.getType() == type) {
                size += item.getSize();
            }
        }
        return size;
    }

    private boolean put(FileItem item, boolean select) {
        // Returns whether anything changed; adding a present item or removing an absent one does
        // nothing. An item deselected and then reselected moves to the end of the pick order.
        boolean present = isSelected(item);
        if (select && !present) {
            selected.add(item);
            selectedSet.add(item);
            return true;
        }
        if (!select && present) {
            selected.remove(item);
            selectedSet.remove(item);
            return true;
        }
        return false;
    }

    public void setSelected(FileItem item, boolean select) {
        put(item, select);
        // Notifies even when put changed nothing, and tells the matcher about this one item rather
        // than a full data change.
        EntryMatcher matcher = presenters.get(item.getType());
        if (matcher != null) {
            matcher.notifyItemUpdated(item, select);
        }
        notifyListeners();
    }

    public void setAllSelected(List<FileItem> items, boolean select) {
        // A copy, since the list may be this repository's own.
        ArrayList<FileItem> copy = new ArrayList<>(items);
        // Each type's matcher is told once, in first-seen order; items of types 3, 3, 1 tell
        // matcher 3, then matcher 1.
        Set<Integer> types = new LinkedHashSet<>();
        for (FileItem item : copy) {
            put(item, select);
            types.add(item.getType());
        }
        notifyTypes(types);
        notifyListeners();
    }

    public void addItems(List<FileItem> items, boolean select) {
        setAllSelected(items, select);
    }

    public void addShareItems(List<FileItem> items, boolean select) {
        setAllSelected(items, select);
    }

    public void addResult(BackupResult result, boolean select) {
        setSelected(result, select);
    }

    /** Drops the shared-in items of one share (their extra is the share id). */
    public void removeShare(String shareId) {
        ArrayList<FileItem> gone = new ArrayList<>();
        for (FileItem item : selected) {
            // TextUtils.equals counts two nulls as equal, so a null shareId drops every type-7
            // item whose extra is null.
            if (item.getType() == 7 && TextUtils.equals(shareId, item.extra)) {
                gone.add(item);
            }
        }
        // Matches are gathered first because removing from selected while iterating it would
        // throw; with no match nobody is notified.
        if (!gone.isEmpty()) {
            setAllSelected(gone, false);
        }
    }

    public void clearSelection() {
        // Types are read before the clear so the matchers of what was selected are told; an empty
        // selection notifies only the listeners.
        Set<Integer> types = new LinkedHashSet<>();
        for (FileItem item : selected) {
            types.add(item.getType());
        }
        selected.clear();
        selectedSet.clear();
        notifyTypes(types);
        notifyListeners();
    }

    /** Takes over the selection of another repository (a phone-clone scan). */
    public void release(MediaRepository other) {
        // Items already here stay; other's items are appended in its order, skipping any equal by
        // type and path, and other keeps its own selection.
        setAllSelected(other.selected, true);
    }

    public void release() {
        clearSelection();
    }

    public void reset() {
        clearSelection();
    }

    private void notifyTypes(Set<Integer> types) {
        for (int type : types) {
            EntryMatcher matcher = presenters.get(type);
            if (matcher != null) {
                matcher.notifyDataChanged();
            }
        }
    }

    private void notifyListeners() {
        for (SelectionListener listener : listeners) {
            listener.updateSelectionCount();
        }
    }
}
