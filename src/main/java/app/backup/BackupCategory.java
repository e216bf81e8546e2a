/*
 * Holds one backup category: its list of FileItem entries, display text and path, flags for
 * enabled and pending, and a matched flag. applyFilter recomputes matched against an EntryMatcher
 * and reports whether it flipped, so callers can tell when the category must be refreshed.
 */
package app.backup;

import java.util.ArrayList;

public class BackupCategory {

    public ArrayList<FileItem> items;
    public String title;
    public String label;
    public String path;
    public String description;
    public boolean enabled = true;
    public boolean pending;
    public long lastChanged = 0;
    public boolean matched = false;

    /**
     * Marks the category as matched when it has items and every item matches.
     * Returns true if the matched state changed.
     */
    public boolean applyFilter(EntryMatcher matcher) {
        // Defaults to false, so a null or empty item list never counts as matched, and a category
        // that was matched flips back and returns true.
        boolean matchedFilter = false;

        if (items != null && !items.isEmpty()) {
            matchedFilter = true;

            for (FileItem item : items) {
                if (!matcher.matches(item)) {
                    matchedFilter = false;
                    break;
                }
            }
        }

        if (matchedFilter != matched) {
            matched = matchedFilter;
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public int size() {
        // Treats a null list as empty rather than throwing.
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
