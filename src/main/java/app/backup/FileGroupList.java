/*
 * Holds what a list page shows: groups, a status and the page's matcher. prepare runs after
 * loading so that every group has a list. refresh applies the matcher to each group again after
 * the selection changes.
 */
package app.backup;

import java.util.ArrayList;

/**
 * What a list page shows: the groups of items, the load status (0 loaded, 1 app list empty on
 * Android 11+, 2 no storage permission) and the page's matcher, which marks fully selected groups.
 */
public class FileGroupList {

    public ArrayList<BackupCategory> groups = new ArrayList<>();
    public int status;
    public EntryMatcher matcher;

    public ArrayList<BackupCategory> getGroups() {
        return groups;
    }

    public ArrayList<BackupCategory> getCategories() {
        return groups;
    }

    public BackupCategory getGroup(int position) {
        return groups.get(position);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getItemCount() {
        int count = 0;
        for (BackupCategory category : groups) {
            // Groups still without a list count as zero items.
            if (category.getItems() != null) {
                count += category.getItems().size();
            }
        }
        return count;
    }

    /** Re-marks every group as matched or not by the page's matcher. */
    public void refresh() {
        // Without a matcher, every group's mark stays as it was.
        if (matcher == null) {
            return;
        }
        for (BackupCategory category : groups) {
            category.applyFilter(matcher);
        }
    }

    /** Run on the loading thread before the list is posted: no group is left without a list. */
    public void prepare() {
        if (groups == null) {
            // A null list is replaced first, so the loop below never sees null.
            groups = new ArrayList<>();
        }
        for (BackupCategory category : groups) {
            if (category.getItems() == null) {
                category.setItems(new ArrayList<>());
            }
        }
    }
}
