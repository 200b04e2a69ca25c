/*
 * Lists a date search as two row types: title rows, and month-like grids of days with seven
 * columns. Tapping a day that has messages moves the single selection to it and posts an event.
 * That event opens the chat for this channel, starting at the day's order sequence.
 */
package com.chat.uikit.chat.search.date;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.views.FullyGridLayoutManager;

import a5.SearchDateItem;

import events.EventBus;

import event.OpenChatEvent;

import res.ViewIds;
import res.LayoutIds;

class SearchDateAdapter extends BaseMultiItemQuickAdapter<SearchDateItem, BaseViewHolder> {
    private final String channelId;
    private final byte channelType;
    private final int itemWidth;

    public SearchDateAdapter(int itemWidth, String channelId, byte channelType) {
        this.channelId = channelId;
        this.channelType = channelType;
        this.itemWidth = itemWidth;
        // The view types come from each item's getItemType: 1 is a title row and 0 is a day grid.
        addItemType(1, LayoutIds.itemDateTitle);
        addItemType(0, LayoutIds.itemDateGrid);
    }

    @Override
    protected void convert(BaseViewHolder holder, SearchDateItem item) {
        int itemViewType = item.getItemType();
        if (itemViewType == 0) {
            RecyclerView gridView = holder.getView(ViewIds.recyclerView);
            // A new inner adapter and layout manager are built on every bind, so the outer
            // notifyItemChanged rebuilds the whole grid from its days.
            DayGridAdapter adapter = new DayGridAdapter(item.days, itemWidth);
            gridView.setLayoutManager(new FullyGridLayoutManager(getContext(), 7));
            // Turned off so the inner grid does not take scroll gestures from the outer list.
            gridView.setNestedScrollingEnabled(false);
            gridView.setAdapter(adapter);
            adapter.addChildClickViewIds(ViewIds.dayTv);
            adapter.setOnItemChildClickListener((clickedAdapter, view, position) -> {
                SearchDateItem searchDateItem = (SearchDateItem) clickedAdapter.getData().get(position);
                if (searchDateItem == null) return;

                // Only days with messages and a positive order sequence react, and other taps do
                // nothing.
                if (searchDateItem.count > 0 && searchDateItem.orderSeq > 0) {
                    // 先找 是否已经被选中的 item,如果有的话就取消
                    int dataSize = getData().size();
                    // Clears the old selection in every row. Each row stops at its first selected
                    // day, and a row with no days list is skipped.
                    for (int index = 0; index < dataSize; index++) {

                        if (getData().get(index).days != null) {
                            int daySize = getData().get(index).days.size();
                            for (int dayIndex = 0; dayIndex < daySize; dayIndex++) {
                                if (getData().get(index).days.get(dayIndex).selected) {
                                    getData().get(index).days.get(dayIndex).selected = false;
                                    // This rebinds the outer row so its grid is rebuilt without
                                    // the old highlight.
                                    notifyItemChanged(index);
                                    break;
                                }
                            }
                        }
                    }
                    // The new selection is set on the inner adapter's data, which is the same day
                    // list as the row's item.
                    adapter.getData().get(position).selected = true;
                    adapter.notifyItemChanged(position);
                    openChatView(searchDateItem.orderSeq);
                }
            });
            return;
        }
        if (itemViewType == 1) {
            holder.setText(ViewIds.titleTv, item.title);
        }
    }


    private void openChatView(long startOrderSeq) {
        // The context is cast to ComponentActivity, so this adapter needs to be attached to such
        // an activity.
        EventBus.getInstance().post("chat_show_chat_view", new OpenChatEvent((ComponentActivity) getContext(), channelId, channelType, startOrderSeq, false));
    }

}
