package com.chat.uikit.group;

import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.message.MessageManager;

import app.view.binding.GroupPermissionsBinding;

import res.ResString;

/**
 * Uses the group permissions layout binding for its view.
 */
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
        // Every response ends in a toast. A server message is shown when present; otherwise the
        // fixed failure text is used. No list is rendered.
        MessageManager.getInstance().getPinnedMessages(groupNo, (byte) 2, 0L, (code, msg, result) -> {
            showToast(TextUtils.isEmpty(msg) ? "读取置顶消息失败" : msg);
        });
    }
}
