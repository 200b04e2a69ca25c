/*
 * List adapter that binds each search result's text into one row layout and tints it with the
 * cached theme color.
 */
package com.chat.uikit.chat.search;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import q3.SearchResultItem;

import res.ViewIds;
import res.LayoutIds;

import cache.ConfigCacheManager;

class SearchResultAdapter extends BaseQuickAdapter<SearchResultItem, BaseViewHolder> {
    public SearchResultAdapter(List<SearchResultItem> data) {
        super(LayoutIds.itemSearchResult, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, SearchResultItem item) {
        holder.setText(ViewIds.contentTv, item.text);
        // The color is set first, then applyTheme styles the same view further.
        holder.setTextColor(ViewIds.contentTv, ConfigCacheManager.themeColor);
        ConfigCacheManager.applyTheme(holder.getView(ViewIds.contentTv));
    }
}
