/*
 * Lists the messages one member sent in a group channel, loaded page by page from the global
 * search service and shown in an adapter labelled with that member's display name and avatar.
 * initPresenter reads the group and member ids from the intent, initView resolves the name and
 * avatar and builds the adapter, and initListener wires paging and item clicks and then starts the
 * first search. initListener uses the adapter, so initView must run before it. The page field is
 * shared state: onLoadMore raises it, searchMessages sends it and uses it to decide between
 * replacing and appending, and a failed request lowers it again.
 */
package com.chat.uikit.chat.search.member;

import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.entity.GlobalMessage;
import com.chat.base.entity.GlobalSearchReq;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import app.view.binding.SearchWithMemberBinding;

import events.EventBus;

import event.OpenChatEvent;

import java.util.ArrayList;

import membersearch.MemberMessageAdapter;

import notifications.ListUtil;

import res.ResString;

import search.GlobalSearchModel;

public class SearchWithMemberActivity extends WKBaseActivity<SearchWithMemberBinding> {
    /**
     * Group channel id from the "channelID" extra; it is null when the extra is absent.
     */
    private String channelId;
    private String fromUid;
    /**
     * One-based page number sent with every search.
     */
    private int page = 1;

    MemberMessageAdapter adapter;

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channelID");
        fromUid = getIntent().getStringExtra("fromUID");
    }

    @Override
    protected void initView() {
        // The name falls back in order: the member remark, then the member name, and a non-empty
        // remark on the sender's own channel overrides both. Example: remark empty, name "Ann",
        // channel remark "Boss" gives "Boss".
        WKChannelMember member = WKIM.getInstance().getChannelMembersManager().getMember(channelId, WKChannelType.GROUP, fromUid);
        String username = "";
        if (member != null) {
            username = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        }
        // The avatar key stays empty when the sender's channel is not known locally.
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(fromUid, (byte) 1);
        String avatar = "";
        if (channel != null) {
            avatar = channel.avatarCacheKey;
            if (!TextUtils.isEmpty(channel.channelRemark)) {
                username = channel.channelRemark;
            }
        }
        adapter = new MemberMessageAdapter(username, avatar);
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh is off, so onRefresh is never used and only load-more pages the list.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The page number goes up before the request; a failed load rolls it back, so the
                // next pull asks for the same page again.
                page++;
                searchMessages();
            }

        });
        // The message sequence is turned into a local order sequence so the chat opens at that
        // message; the event always opens channelId as a group.
        adapter.setOnItemClickListener((adapter, view, position) -> {
            GlobalMessage message = (GlobalMessage) adapter.getData().get(position);
            if (message != null) {
                long orderSeq = WKIM.getInstance().getMsgManager().getMessageOrderSeq(message.getMessage_seq(), message.getChannel().getChannel_id(), message.getChannel().getChannel_type());
                EventBus.getInstance().dispatch("chat_show_chat_view", new OpenChatEvent(SearchWithMemberActivity.this, channelId, WKChannelType.GROUP, orderSeq, false));
            }
        });
        // First request, for page 1.
        searchMessages();
    }

    private void searchMessages() {
        // Only message types 1 and 8 are asked for.
        ArrayList<Integer> messageTypes = new ArrayList<>();
        messageTypes.add(1);
        messageTypes.add(8);

        // Built anew on each call so it carries the current page.
        GlobalSearchReq globalSearchReq = new GlobalSearchReq(
                1,
                "",
                channelId,
                WKChannelType.GROUP,
                fromUid,
                "",
                messageTypes,
                page,
                20,
                0L,
                0L
        );

        GlobalSearchModel.INSTANCE.search(globalSearchReq, (code, msg, globalSearch) -> {
            // Both finishers are called because either a refresh or a load-more may be pending.
            wkVBinding.refreshLayout.finishRefresh();
            wkVBinding.refreshLayout.finishLoadMore();
            if (code != 200) {
                // Page 1 is never lowered, so a failed first load stays on page 1.
                if (page > 1) page--;
                showToast(msg);
                return null;
            }

            // Page 1 replaces the list and later pages append to it.
            if (globalSearch != null && !ListUtil.isEmpty(globalSearch.messages)) {
                // 处理数据
                if (page == 1) {
                    adapter.setList(globalSearch.messages);
                } else {
                    adapter.addData(globalSearch.messages);
                }
            } else {
                // An empty later page turns load-more off for good. An empty first page leaves the
                // list as it was and keeps load-more enabled.
                if (page != 1) {
                    wkVBinding.refreshLayout.setEnableLoadMore(false);
                }
            }
            return null;
        });
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(ResString.searchWithMemberTitle);
    }

    @Override
    protected SearchWithMemberBinding getViewBinding() {
        return SearchWithMemberBinding.inflate(getLayoutInflater());
    }
}
