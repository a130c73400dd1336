/*
 * Null-safe list creation, so callers can fill a list that may not exist yet.
 */
package util;

import java.util.ArrayList;

public class ListUtils {
    /**
     * The list itself, or a new one with the given capacity when it is null.
     */
    public static ArrayList ensureList(ArrayList list, int capacity) {
        return (list != null) ? list : new ArrayList(capacity);
    }
}
