package a5;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * A row of the date search, a month title (type 1) or a grid of its days (type 0), or one day of
 * such a grid: blank (empty) before the month's first day, else its number, how many messages it
 * holds and the order seq of its first, whether it is marked and whether it is selected.
 */
public class SearchDateItem implements MultiItemEntity {
    public int itemType;
    public String title;
    public List<SearchDateItem> days;
    public boolean empty;
    public String day;
    public int count;
    public long orderSeq;
    public boolean marked;
    public boolean selected;

    @Override
    public int getItemType() {
        return itemType;
    }
}
