/*
 * Binds one day cell of a calendar grid as a square of the given width. It draws the day's number,
 * its selection and its mark dot, or hides both for entries flagged empty.
 */
package com.chat.uikit.chat.search.date;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import a5.SearchDateItem;

import res.ColorIds;
import res.ViewIds;
import res.LayoutIds;

import cache.ConfigCacheManager;

class DayGridAdapter extends BaseQuickAdapter<SearchDateItem, BaseViewHolder> {
    private final int itemSize;
    /**
     * itemWidth is used for both width and height, so every cell is square.
     */
    public DayGridAdapter(List<SearchDateItem> data,int itemWidth) {
        super(LayoutIds.itemDay, data);
        this.itemSize= itemWidth;
    }
    @Override
    protected void convert(BaseViewHolder holder, SearchDateItem item) {
        LinearLayout layout = holder.getView(ViewIds.dayLayout);
        // The layout params are changed in place on each bind, with no requestLayout call.
        layout.getLayoutParams().width = itemSize;
        layout.getLayoutParams().height = itemSize;

        // The mark color is set on every bind, even for empty cells where the mark is hidden.
        holder.setTextColor(ViewIds.markView, ConfigCacheManager.themeColor);
        if (!item.empty) {
            holder.setText(ViewIds.dayTv, item.day);
            TextView date = holder.getView(ViewIds.dayTv);

            // A selected day gets a rounded theme-colored background, and any other day gets the
            // dayBackground color.
            date.setBackground(ConfigCacheManager.createRoundedBackground(item.selected ? ConfigCacheManager.themeColor : ContextCompat.getColor(getContext(), ColorIds.dayBackground), 40.0F, 40, 40));

            if (item.selected) {
                holder.setTextColor(ViewIds.dayTv, ContextCompat.getColor(getContext(), ColorIds.selectedText));
            } else {
                // Days with a count above zero use the enabled text color, and days with a count
                // of zero or less look disabled.
                holder.setTextColor(ViewIds.dayTv, ContextCompat.getColor(getContext(), item.count > 0 ? ColorIds.enabledText : ColorIds.disabledText));
            }
            // Visibility is set on both branches because recycled views keep the state from their
            // last bind.
            if (item.marked) {
                holder.setVisible(ViewIds.markView, true);
            } else {
                holder.setVisible(ViewIds.markView, false);
            }
            holder.setVisible(ViewIds.dayTv, true);
        } else {
            holder.setVisible(ViewIds.markView, false);
            holder.setVisible(ViewIds.dayTv, false);
        }
    }
}
