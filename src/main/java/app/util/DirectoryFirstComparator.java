/*
 * Comparator for file listings that keeps directories ahead of files, with names compared
 * case-insensitively within each group.
 */
package app.util;

import java.util.Comparator;

import app.backup.FileItem;

/**
 * Orders a listing with the folders first, then by name without regard to case.
 */
public class DirectoryFirstComparator implements Comparator<FileItem> {

    public final boolean ascending;

    public DirectoryFirstComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(FileItem l, FileItem r) {
        boolean ld = l.isDirectory();
        boolean rd = r.isDirectory();
        if (ld != rd) {
            // This returns before the direction is applied, so folders stay first even in
            // descending order.
            return ld ? -1 : 1;
        }
        // Null names compare as "", so they sort first when ascending.
        String ln = l.name != null ? l.name : "";
        String rn = r.name != null ? r.name : "";
        int c = ln.compareToIgnoreCase(rn);
        return ascending ? c : -c;
    }
}
