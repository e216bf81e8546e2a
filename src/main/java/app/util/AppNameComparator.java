/*
 * Sorts FileItems for an indexed app list: first by the precomputed initial letter, then by a
 * locale-aware comparison of the title. The whole order is reversed when descending.
 */
package app.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import app.backup.FileItem;

/**
 * Orders apps by the index letter of their name, then by the name.
 */
public class AppNameComparator implements Comparator<FileItem> {

    public final boolean ascending;
    /**
     * The collator is fixed to the default locale at construction; a later locale change needs a
     * new comparator.
     */
    public final Collator collator = Collator.getInstance(Locale.getDefault());

    public AppNameComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(FileItem l, FileItem r) {
        // Initials are compared by String.compareTo, so "[" lands after "Z". For example "B"
        // versus "[" gives a negative value, putting the B entry first.
        int c = initialOf(l).compareTo(initialOf(r));
        if (c == 0) {
            c = collator.compare(titleOf(l), titleOf(r));
        }
        return ascending ? c : -c;
    }

    private static String initialOf(FileItem item) {
        return item.initial != null ? item.initial : "[";
    }

    private static String titleOf(FileItem item) {
        // Falls back to name, then "", so null titles sort as the empty string.
        return item.title != null ? item.title : (item.name != null ? item.name : "");
    }
}
