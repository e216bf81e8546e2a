package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtils {
    /**
     * A copy of the collection to iterate over while the original may change; entries that are
     * null (e.g. cleared weak references) are skipped.
     */
    public static <T> List<T> getSnapshot(Collection<T> collection) {
        List<T> result = new ArrayList<>(collection.size());
        for (T item : collection) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
