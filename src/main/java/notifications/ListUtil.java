/*
 * Emptiness check where a null list also counts as empty.
 */
package notifications;

import java.util.List;

public final class ListUtil {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    private ListUtil() {
    }
}
