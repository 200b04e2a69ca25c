/*
 * Shows one red packet's sender, greeting, amount and status, filled from the result of the claim
 * call. initPresenter reads redpacket_no from the intent, and initData depends on it: if the
 * number is missing, it shows a toast and finishes without making any request.
 */
package com.chat.uikit.redpacket;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;

import app.view.binding.ItemProfileBinding;

import res.ResString;

public class RedPacketDetailActivity extends WKBaseActivity<ItemProfileBinding> {

    private String redPacketNo;

    @Override
    protected ItemProfileBinding getViewBinding() {
        return ItemProfileBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText(ResString.red_packet_detail_title);
    }

    @Override
    protected void initPresenter() {
        redPacketNo = getIntent().getStringExtra("redpacket_no");
    }

    @Override
    protected void initData() {
        if (TextUtils.isEmpty(redPacketNo)) {
            showToast(ResString.red_packet_no_missing);
            finish();
            return;
        }
        // The details come only from claimRedPacket's callback; no separate fetch is made on this
        // screen.
        RedPacketModel.getInstance().claimRedPacket(redPacketNo, (code, msg, data) -> onDetailLoaded(code, msg, data));
    }

    private void onDetailLoaded(int code, String msg, RedPacketResult result) {
        wkVBinding.loadingBar.setVisibility(View.GONE);
        // The views are filled whenever a result arrives, whatever the code. Only a null result
        // shows the toast, which falls back to a fixed failure string when msg is empty.
        if (result != null) {
            wkVBinding.nameText.setText(result.sender_name);
            wkVBinding.titleText.setText(result.greeting);
            wkVBinding.subtitleText.setText(MoneyUtils.formatYuanWithSymbol(result.amount));
            wkVBinding.timeText.setText(result.status);
            return;
        }
        showToast(TextUtils.isEmpty(msg) ? getString(ResString.red_packet_detail_failed) : msg);
    }
}
