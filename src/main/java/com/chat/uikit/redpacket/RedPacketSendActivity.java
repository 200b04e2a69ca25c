/*
 * Collects the amount, count, packet type and greeting for a red packet in a given channel, then
 * sends it with a request key that survives retries. The channel comes from intent extras. The key
 * and fingerprint are loaded from storage under a per-channel cache key, and saved instance state
 * may override them. attemptSend checks the inputs against fixed limits and the wallet balance,
 * renews the key only when the fingerprint of the send inputs changes, persists it and then calls
 * sendRedPacket. onSendResult clears the stored pair on success or when msg contains a fixed
 * marker, and otherwise keeps it.
 */
package com.chat.uikit.redpacket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.lorvevan.wukongim.entity.WKChannelType;

import app.view.binding.SettingsFormBinding;

import res.ResString;

public class RedPacketSendActivity extends WKBaseActivity<SettingsFormBinding> {

    private String channelId;
    /**
     * Defaults to 1 when the extra is absent. A value of 1 hides the choice and option rows, and a
     * count is read only for WKChannelType.GROUP.
     */
    private byte channelType;
    private String requestKey;
    private String requestFingerprint;
    /**
     * Set by the wallet callback. Until that callback arrives, hasAmountLimit is false and every
     * send is refused as insufficient balance.
     */
    private long maxTotalAmount;
    private boolean hasAmountLimit;

    @Override
    protected SettingsFormBinding getViewBinding() {
        return SettingsFormBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText(ResString.red_packet_send_title);
    }

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channel_id");
        channelType = getIntent().getByteExtra("channel_type", (byte) 1);
        // The cache key is built from channelType and channelId, so both must be read first; each
        // channel keeps its own pending request.
        RedPacketRequests.SavedRequest savedRequest = RedPacketRequests.loadRequest(this, buildCacheKey());
        if (savedRequest != null) {
            requestKey = savedRequest.key;
            requestFingerprint = savedRequest.fingerprint;
        }
    }

    @Override
    protected void initView() {
        if (channelType == 1) {
            wkVBinding.choiceGroup.setVisibility(View.GONE);
            wkVBinding.optionLayout.setVisibility(View.GONE);
        }
        RedPacketModel.getInstance().getWallet((code, msg, wallet) -> showBalanceHint(code, msg, wallet));
    }

    @Override
    protected void initListener() {
        wkVBinding.submitButton.setOnClickListener(v -> onSendClick(v));
    }

    private void showBalanceHint(int code, String msg, Wallet wallet) {
        // The callback's code is not checked: any non-null wallet sets the limit to its balance,
        // and a null wallet blocks sending.
        hasAmountLimit = wallet != null;
        maxTotalAmount = hasAmountLimit ? wallet.balance : 0;
        wkVBinding.labelText.setText(getString(ResString.red_packet_balance_hint));
    }

    private void onSendClick(View view) {
        attemptSend();
    }

    private void attemptSend() {
        String amountInput = wkVBinding.nameEdit.getText().toString().trim();
        String countInput = wkVBinding.valueEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountInput)) {
            showToast(ResString.red_packet_amount_required);
            return;
        }
        long totalAmount;
        int totalCount;
        try {
            totalAmount = MoneyUtils.parseYuanToCents(amountInput);
            // Outside group channels the count is fixed at 1 and countInput is ignored. In a
            // group, an empty or non-numeric count throws and is reported as an invalid amount.
            totalCount = channelType == WKChannelType.GROUP ? Integer.parseInt(countInput) : 1;
        } catch (Exception exception) {
            showToast(ResString.red_packet_amount_invalid);
            return;
        }

        // The limits on the parsed values are: amount 1 to 100000, count 1 to 200, and amount at
        // least count. Example: amount 50 with count 60 fails because 50 < 60, while 60 with 60
        // passes.
        if (totalAmount < 1 || totalAmount > 100000L || totalCount < 1 || totalCount > 200 || totalAmount < totalCount) {
            showToast(ResString.red_packet_amount_invalid);
            return;
        }

        // An amount equal to the balance is allowed; only an amount above it, or no wallet yet, is
        // refused.
        if (!hasAmountLimit || totalAmount > maxTotalAmount) {
            showToast(ResString.red_packet_balance_insufficient);
            return;
        }

        // Packet type is 2 when firstRadio is checked and 1 otherwise, including when the choice
        // row is hidden.
        int packetType = wkVBinding.firstRadio.isChecked() ? 2 : 1;
        String wishTitle = wkVBinding.noteEdit.getText().toString().trim();
        if (TextUtils.isEmpty(wishTitle)) {
            // An empty note becomes the default greeting before fingerprinting, so a blank note
            // and a note typed as that exact text give the same fingerprint.
            wishTitle = getString(ResString.red_packet_default_greeting);
        }

        // Every value sent except the key goes into the fingerprint. Changing any of them starts a
        // new request key, while an identical retry reuses the old one.
        String fingerprint = RedPacketRequests.fingerprint(
                channelId,
                channelType,
                packetType,
                totalAmount,
                totalCount,
                wishTitle
        );
        if (!fingerprint.equals(requestFingerprint)) {
            requestFingerprint = fingerprint;
            requestKey = RedPacketRequests.newRequestKey();
        }

        // The pair is persisted before the button is disabled and the request is sent; a failed
        // write stops here with nothing sent.
        if (!RedPacketRequests.saveRequest(this, buildCacheKey(), requestKey, requestFingerprint)) {
            showToast("无法安全保存本次请求，请检查存储空间后重试");
            return;
        }

        // The button stays disabled and the popup stays shown until onSendResult runs, so a second
        // tap cannot start another send while one is in flight.
        wkVBinding.submitButton.setEnabled(false);
        loadingPopup.show();
        RedPacketModel.getInstance().sendRedPacket(channelId, channelType, packetType, totalAmount, totalCount, wishTitle, requestKey,
                (code, msg, packet) -> onSendResult(code, msg, packet));
    }

    private void onSendResult(int code, String msg, RedPacketResult result) {
        loadingPopup.dismiss();
        wkVBinding.submitButton.setEnabled(true);
        // Success, or a failure whose message says the money was returned, clears the saved key.
        // Every other outcome keeps the key for a retry with the same inputs.
        if (code == 200 || !TextUtils.isEmpty(msg) && msg.contains("\u5df2\u9000\u56de")) {
            RedPacketRequests.clearRequest(this, buildCacheKey());
            // Nulling the fingerprint makes the next attempt get a fresh key even when the inputs
            // are identical.
            requestKey = null;
            requestFingerprint = null;
        }
        showToast(TextUtils.isEmpty(msg) ? getString(ResString.red_packet_send_result) : msg);
    }

    private String buildCacheKey() {
        // Example: channelType 2 and channelId "g1" give "redpacket:2:g1"; the byte is
        // concatenated as its decimal value.
        return "redpacket:" + channelType + ":" + channelId;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String restoredKey = savedInstanceState.getString("vipchat.redpacket.request_key");
        String restoredFingerprint = savedInstanceState.getString("vipchat.redpacket.request_fingerprint");
        // Restored values replace the pair only when both are non-empty, so the nulls saved after
        // a success are ignored and the pair loaded in initPresenter is kept.
        if (!TextUtils.isEmpty(restoredKey) && !TextUtils.isEmpty(restoredFingerprint)) {
            requestKey = restoredKey;
            requestFingerprint = restoredFingerprint;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After a success these values are null and are written as they are;
        // onRestoreInstanceState then skips them.
        outState.putString("vipchat.redpacket.request_key", requestKey);
        outState.putString("vipchat.redpacket.request_fingerprint", requestFingerprint);
    }

}
