package menu;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the composer's tools into pages of the tool pager.
 */
public final class MenuListUtils {
    /** Two grid lines of four tools. */
    public static final int PAGE_SIZE = 8;

    public static <T> List<List<T>> normalize(List<T> items) {
        List<List<T>> pages = new ArrayList<>();
        for (int i = 0; i < items.size(); i += PAGE_SIZE) {
            pages.add(new ArrayList<>(items.subList(i, Math.min(i + PAGE_SIZE, items.size()))));
        }
        return pages;
    }

    private MenuListUtils() {
    }
}
