/*
 * Builds the paged tool panel shown under the chat composer. Tool items are gathered from a
 * chat_function event. A text-format item is then appended, plus a mention item in group channels,
 * and MenuListUtils splits the items into pages. A ViewPager2 shows the pages through
 * ToolRowAdapter, while a horizontal RecyclerView of ToggleFlag dots marks the current page and a
 * page-change callback keeps the two in step. The shared instance is created lazily through a
 * holder class.
 */
package com.chat.uikit.chat.manager;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.composer.tools.ComposerIndicatorAdapter;
import app.composer.tools.ToggleFlag;
import app.composer.tools.ToolRowAdapter;

import com.chat.base.config.ScreenConfig;
import com.lorvevan.wukongim.entity.WKChannelType;

import notifications.DensityUtils;
import notifications.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import events.EventBus;

import entity.ComposerMenuItem;

import chat.ChatContext;

import res.ComposerItemIds;
import res.LayoutIds;
import res.ViewIds;

import menu.MenuListUtils;

public class ComposerMenu {

    private static final class InstanceHolder {
        static final ComposerMenu INSTANCE = new ComposerMenu();
    }

    public static ComposerMenu getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ComposerMenu() {
    }

    public interface ItemClickListener {
        void onItemSelected(ComposerMenuItem item);
    }

    public View createComposerView(ChatContext context, ItemClickListener listener) {

        View toolsView = LayoutInflater.from(context.getContext()).inflate(LayoutIds.composer_tools, null);
        ViewPager2 toolPager = toolsView.findViewById(ViewIds.tool_pager);
        RecyclerView layoutIndicator = toolsView.findViewById(ViewIds.layout_indicator);
        // Falls back to 280 dp when the screen width reads 0, then removes 18 dp. At a density
        // scale of 2 that gives 560 - 36 = 524 px.
        int contentWidth = ScreenConfig.getWidth();
        if (contentWidth == 0) {
            contentWidth = DensityUtils.dpToPx(280f);
        }
        contentWidth -= DensityUtils.dpToPx(18f);

        // 通过事件收集各处注册的工具项，再追加需要特殊处理的工具项
        List<ComposerMenuItem> toolItems = new ArrayList<>(EventBus.getInstance().collect("chat_function", context));
        final ComposerMenuItem richTextItem = new ComposerMenuItem("composer_format", ComposerItemIds.composer_format, "文字格式", chatContext -> {
            // When the channel's flame flag is 1, the format editor is not opened and a toast is
            // shown instead.
            if (chatContext.getChannel().flame != 1) {
                EventBus.getInstance().dispatch("show_rich_edit", chatContext);
            } else {
                ToastHelper.getInstance().showToast("阅后即焚消息不支持文字格式");
            }
        });
        toolItems.add(richTextItem);
        // The mention item appears only in group channels, and it just inserts an @ into the
        // input.
        if (context.getChannel().channelType == WKChannelType.GROUP) {
            final ComposerMenuItem mentionItem = new ComposerMenuItem("composer_mention", ComposerItemIds.composer_mention,
                    "@成员", chatContext -> chatContext.insertText("@"));
            toolItems.add(mentionItem);
        }
        List<List<ComposerMenuItem>> toolPages = MenuListUtils.normalize(toolItems);


        // Dots show only when there are two or more pages. The strip is 10 dp wide per page, e.g.
        // 30 dp for three pages.
        layoutIndicator.setVisibility(toolPages.size() > 1 ? View.VISIBLE : View.GONE);
        layoutIndicator.getLayoutParams().width = DensityUtils.dpToPx(toolPages.size() * 10);
        toolPager.setAdapter(new ToolRowAdapter(context.getContext(), toolPages, contentWidth, listener));
        ComposerIndicatorAdapter indicatorAdapter = new ComposerIndicatorAdapter();
        layoutIndicator.setLayoutManager(new LinearLayoutManager(context.getContext(), LinearLayoutManager.HORIZONTAL, false));
        layoutIndicator.setAdapter(indicatorAdapter);
        List<ToggleFlag> indicatorItems = new ArrayList<>();
        // One flag per page, with only the first enabled, to match the pager's starting page.
        for (int i = 0; i < toolPages.size(); i++) {
            indicatorItems.add(new ToggleFlag(i == 0));
        }
        indicatorAdapter.setItems(indicatorItems);
        toolPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                boolean isChange = true;
                // Finds the enabled dot. If it belongs to another page, it is disabled and the
                // loop stops, leaving isChange true so the new page's dot is enabled. Moving from
                // page 0 to page 2 disables dot 0 and enables dot 2; reselecting the current page
                // changes nothing.
                for (int i = 0, size = indicatorAdapter.getData().size(); i < size; i++) {
                    if (indicatorAdapter.getData().get(i).getEnabled()) {
                        if (position != i) {
                            indicatorAdapter.getData().get(i).setEnabled(false);
                            indicatorAdapter.notifyItemChanged(i);
                            break;
                        }
                        isChange = false;
                    }
                }
                if (isChange) {
                    indicatorAdapter.getData().get(position).setEnabled(true);
                    indicatorAdapter.notifyItemChanged(position);
                }
            }
        });
        return toolsView;
    }
}
