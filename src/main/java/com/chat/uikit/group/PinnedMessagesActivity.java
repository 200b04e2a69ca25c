/*
 * Lists a group's pinned messages as plain text rows, reusing the group-permissions layout only
 * for its contentLayout container. The group id comes from the "groupNo" intent extra, and
 * initData triggers a single load. Tapping a row dispatches an event that opens the group chat at
 * that message.
 */
package com.chat.uikit.group;

import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.message.MessageManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;
import com.lorvevan.wukongim.entity.WKMsg;

import app.view.binding.GroupPermissionsBinding;
import event.OpenChatEvent;
import events.EventBus;
import notifications.DensityUtils;

import res.ResString;

public class PinnedMessagesActivity extends WKBaseActivity<GroupPermissionsBinding> {
    private String groupNo;

    @Override
    protected GroupPermissionsBinding getViewBinding() {
        return GroupPermissionsBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText(ResString.pinnedMessagesTitle);
    }

    @Override
    protected void initPresenter() {
        groupNo = getIntent().getStringExtra("groupNo");
    }

    @Override
    protected void initData() {
        loadPinnedMessages();
    }

    private void loadPinnedMessages() {
        // A failure ends in a toast: the server message when present, otherwise the fixed failure
        // text. Each pinned message is a row that opens the chat at that message.
        MessageManager.getInstance().getPinnedMessages(groupNo, WKChannelType.GROUP, 0L, (code, msg, result) -> {
            if (code != 200 || result == null) {
                showToast(TextUtils.isEmpty(msg) ? "读取置顶消息失败" : msg);
                return;
            }
            for (WKMsg message : result) {
                TextView row = new TextView(this);
                // A message with no parsed content shows a fixed placeholder, so rows are never
                // built from a null model.
                row.setText(message.baseContentMsgModel == null ? "[消息]" : message.baseContentMsgModel.getDisplayContent());
                row.setPadding(DensityUtils.dpToPx(16f), DensityUtils.dpToPx(14f), DensityUtils.dpToPx(16f), DensityUtils.dpToPx(14f));
                // The row's messageSeq is converted to an order sequence through the SDK, and that
                // value goes into the OpenChatEvent for this group.
                row.setOnClickListener(v -> EventBus.getInstance().dispatch("chat_show_chat_view", new OpenChatEvent(this, groupNo, WKChannelType.GROUP,
                        WKIM.getInstance().getMsgManager().getMessageOrderSeq(message.messageSeq, groupNo, WKChannelType.GROUP), false)));
                wkVBinding.contentLayout.addView(row);
            }
        });
    }
}
