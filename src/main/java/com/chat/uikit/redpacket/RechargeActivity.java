/*
 * Lets the user pick a recharge channel and an amount, then creates a recharge order. initView
 * first restores any request key and fingerprint saved under "recharge", then fetches the
 * channels. Each channel becomes a radio button, and the button's generated view id maps back to
 * the channel in rechargeOptionMap. Submitting resolves the checked button through that map,
 * parses the amount, reuses or renews the request key, persists it and then calls
 * createRechargeOrder. The saved pair is cleared only when the order call returns 200, so a failed
 * or unanswered attempt leaves the key for the next submit with the same inputs.
 */
package com.chat.uikit.redpacket;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;

import app.view.binding.FormBinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import notifications.DensityUtils;
import res.ColorIds;

public class RechargeActivity extends WKBaseActivity<FormBinding> {

    /**
     * Maps generated radio-button ids to their RechargeChannel; it is rebuilt on each options load
     * and is empty while no options are shown.
     */
    private final Map rechargeOptionMap = new HashMap();
    /**
     * requestKey and requestFingerprint travel together: the key is reused for as long as the
     * fingerprint of amount and channel stays equal.
     */
    private String requestKey;
    private String requestFingerprint;

    @Override
    protected String getRightTvText(TextView textView) {
        return "\u5145\u503c\u8bb0\u5f55";
    }

    @Override
    protected void rightLayoutClick() {
        startActivity(new Intent(this, RechargeHistoryActivity.class));
    }

    @Override
    protected FormBinding getViewBinding() {
        return FormBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText("\u4f59\u989d\u5145\u503c");
    }

    @Override
    protected void initView() {
        // A pair saved by an earlier unfinished submit is resumed, so resubmitting the same amount
        // and channel after a restart sends the same key.
        RedPacketRequests.SavedRequest savedRequest = RedPacketRequests.loadRequest(this, "recharge");
        if (savedRequest != null) {
            requestKey = savedRequest.key;
            requestFingerprint = savedRequest.fingerprint;
        }
        loadRechargeOptions();
    }

    @Override
    protected void initListener() {
        wkVBinding.statusText.setOnClickListener(v -> onSubmitClick(v));
    }

    private void loadRechargeOptions() {
        wkVBinding.progressBar.setVisibility(View.VISIBLE);
        // The submit control stays disabled until at least one channel is shown; a failed or empty
        // load leaves it disabled.
        wkVBinding.statusText.setEnabled(false);
        RedPacketModel.getInstance().getRechargeChannels((code, msg, channels) -> onOptionsLoaded(code, msg, channels));
    }

    private void onOptionsLoaded(int code, String msg, List channels) {
        wkVBinding.progressBar.setVisibility(View.GONE);
        // On a non-200 code nothing is rendered and submit stays disabled; the toast falls back to
        // a fixed text when msg is empty.
        if (code != 200) {
            showToast(TextUtils.isEmpty(msg) ? "\u5145\u503c\u65b9\u5f0f\u8bfb\u53d6\u5931\u8d25" : msg);
            return;
        }
        showRechargeOptions(channels);
    }

    private void showRechargeOptions(List optionList) {
        // Clearing the map and the group together keeps the map keys and the visible buttons in
        // step.
        rechargeOptionMap.clear();
        wkVBinding.radioGroup.removeAllViews();
        if (optionList == null || optionList.isEmpty()) {
            TextView empty = createHintView("\u6682\u672a\u5f00\u653e\u5145\u503c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", 15, 0xff8b8f98);
            empty.setPadding(DensityUtils.dpToPx(18f), DensityUtils.dpToPx(22f), DensityUtils.dpToPx(18f), DensityUtils.dpToPx(22f));
            wkVBinding.radioGroup.addView(empty);
            return;
        }
        for (Object object : optionList) {
            // Every element must be a RechargeChannel for this cast to succeed.
            RechargeChannel option = (RechargeChannel) object;
            RadioButton radioButton = new RadioButton(this);
            // The key is a fresh generated id rather than the list index, and submitRecharge uses
            // that same id to find the channel again.
            int radioButtonId = View.generateViewId();
            radioButton.setId(radioButtonId);
            radioButton.setButtonTintList(ContextCompat.getColorStateList(this, ColorIds.radio_tint));
            radioButton.setText(option.name);
            rechargeOptionMap.put(radioButtonId, option);
            wkVBinding.radioGroup.addView(radioButton);
        }
        wkVBinding.statusText.setEnabled(true);
    }

    private TextView createHintView(String text, int textSp, int color) {
        TextView textView = new TextView(this);
        textView.setText(text == null ? "" : text);
        textView.setTextSize(textSp);
        textView.setTextColor(color);
        textView.setPadding(0, DensityUtils.dpToPx(5f), 0, DensityUtils.dpToPx(5f));
        return textView;
    }

    private void onSubmitClick(View view) {
        submitRecharge();
    }

    private void submitRecharge() {
        // With no button checked, getCheckedRadioButtonId returns -1. generateViewId only hands
        // out positive ids, so -1 is never a key, the lookup yields null and the user is asked to
        // choose.
        int checkedId = wkVBinding.radioGroup.getCheckedRadioButtonId();
        Object channel = rechargeOptionMap.get(checkedId);
        if (channel == null) {
            showToast("\u8bf7\u9009\u62e9\u5145\u503c\u65b9\u5f0f");
            return;
        }
        long amount;
        try {
            // Any exception from parsing is reported as an invalid amount, and nothing is saved or
            // sent.
            amount = MoneyUtils.parseYuanToCents(wkVBinding.inputText.getText().toString());
        } catch (Exception unused) {
            showToast("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u5145\u503c\u91d1\u989d");
            return;
        }
        // The saved key is renewed only when the amount or channel changes.
        String fingerprint = RedPacketRequests.fingerprint(amount, ((RechargeChannel) channel).channel);
        // A fingerprint loaded in initView counts here too, so the first submit after a restart
        // can reuse the stored key.
        if (!fingerprint.equals(requestFingerprint)) {
            requestFingerprint = fingerprint;
            requestKey = RedPacketRequests.newRequestKey();
        }
        // The pair is written before the network call; if the write fails no order is created, so
        // no request goes out under a key that could not be kept.
        if (!RedPacketRequests.saveRequest(this, "recharge", requestKey, requestFingerprint)) {
            showToast("\u65e0\u6cd5\u5b89\u5168\u4fdd\u5b58\u672c\u6b21\u8bf7\u6c42\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u7a7a\u95f4\u540e\u91cd\u8bd5");
            return;
        }
        RedPacketModel.getInstance().createRechargeOrder(amount, ((RechargeChannel) channel).channel, requestKey, (code, msg, order) -> {
            if (code == 200) {
                // Only a 200 clears the stored pair and the fingerprint. requestKey stays in
                // memory, but the next submit renews it because fingerprint.equals(null) is false.
                RedPacketRequests.clearRequest(this, "recharge");
                requestFingerprint = null;
            }
            // On success the toast appends order.status; otherwise it shows the server msg as is.
            showToast(code == 200 ? "\u5145\u503c\u8ba2\u5355\u5df2\u521b\u5efa\uff1a" + order.status : msg);
        });
    }
}
