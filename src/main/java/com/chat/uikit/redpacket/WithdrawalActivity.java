/*
 * Withdrawal form that validates its input, converts the amount to cents and submits it through
 * RedPacketModel with an idempotency key. The key is tied to a fingerprint of the submitted data.
 * Key and fingerprint live in three places: the fields, the saved instance state and the
 * RedPacketRequests store. They are stored before sending and cleared only when the result code is
 * 200, so a failed or interrupted submit of unchanged data reuses the same key. The balance starts
 * as the intent extra and is then refreshed from the wallet call.
 */
package com.chat.uikit.redpacket;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;

import binding.ActivityWithdrawalBinding;

public class WithdrawalActivity extends WKBaseActivity<ActivityWithdrawalBinding> {
    /**
     * Balance in cents. It is used both for display and for the over-balance check.
     */
    private long balance;
    private String requestFingerprint;
    private String requestKey;

    private void fillMaxAmount(View view) {
        // Writes the full balance as plain yuan, for example 12345 becomes "123.45", which
        // parseYuanToCents reads back as 12345.
        wkVBinding.amountInput.setText(MoneyUtils.formatYuan(balance));
    }

    private void loadWallet() {
        RedPacketModel.getInstance().getWallet((code, msg, wallet) -> {
            // On failure the wallet is null, and the balance set from the intent stays in place.
            if (wallet != null) {
                balance = wallet.balance;
                showBalance();
            }
        });
    }

    private String readText(TextView view) {
        return view.getText().toString().trim();
    }

    private String requestScope() {
        return "withdrawal";
    }

    private void showBalance() {
        wkVBinding.balanceText.setText("可用余额 " + MoneyUtils.formatYuanWithSymbol(balance) + " · 满 ¥100.00 起提");
    }

    private void submitWithdrawal() {
        String amountText = readText(wkVBinding.amountInput);
        String realName = readText(wkVBinding.nameInput);
        // Spaces and dashes are stripped before the digit check and the fingerprint, so "6222
        // 0000-1111" becomes "622200001111".
        String bankCard = readText(wkVBinding.cardInput).replace(" ", "").replace("-", "");
        // Upper-casing lets a final lowercase x pass the ID pattern and keeps the fingerprint
        // stable across letter case.
        String idNumber = readText(wkVBinding.idInput).toUpperCase();
        String bankName = readText(wkVBinding.bankInput);
        String bankBranch = readText(wkVBinding.branchInput);
        long amount;
        try {
            // Throws on empty text or a non-number. It also throws on more than two decimals,
            // because setScale with UNNECESSARY fails on "1.005". Every failure lands in the catch
            // below.
            amount = MoneyUtils.parseYuanToCents(amountText);
        } catch (Exception unused) {
            showToast("请输入正确的提现金额，最多保留两位小数");
            return;
        }
        // 10000 cents is ¥100.00, matching the minimum shown in the balance text.
        if (amount < 10000L) {
            showToast("最低提现金额为 ¥100.00");
            return;
        }
        // Compares against the locally cached balance, which may be the intent value if the wallet
        // call failed.
        if (amount > balance) {
            showToast("可用余额不足");
            return;
        }
        if (realName.length() < 2) {
            showToast("请填写正确的真实姓名");
            return;
        }
        // Twelve to thirty digits only, with no other characters allowed.
        if (!bankCard.matches("[0-9]{12,30}")) {
            showToast("请填写正确的银行卡号");
            return;
        }
        // Exactly 18 characters: 17 digits, then a digit or X.
        if (!idNumber.matches("[0-9]{17}[0-9X]")) {
            showToast("请填写18位身份证号码");
            return;
        }
        if (TextUtils.isEmpty(bankName)) {
            showToast("请填写开户银行");
            return;
        }
        if (!wkVBinding.agreementCheck.isChecked()) {
            showToast("请先同意提现资料用于本次处理");
            return;
        }
        // A new idempotency key is only issued when the submitted data changes.
        String currentFingerprint = RedPacketRequests.fingerprint(amount, realName, bankCard, idNumber, bankName, bankBranch);
        if (!currentFingerprint.equals(requestFingerprint)) {
            requestFingerprint = currentFingerprint;
            requestKey = RedPacketRequests.newRequestKey();
        }
        // The key is stored before the request goes out, so if the process dies mid-request,
        // initPresenter finds the same key next time.
        if (!RedPacketRequests.saveRequest(this, requestScope(), requestKey, requestFingerprint)) {
            showToast("无法安全保存本次请求，请检查存储空间后重试");
            return;
        }
        // The button stays disabled until the callback runs, which blocks a second tap while a
        // request is pending.
        wkVBinding.submitButton.setEnabled(false);
        loadingPopup.show();
        RedPacketModel.getInstance().submitWithdrawal(amount, realName, bankCard, idNumber, bankName, bankBranch, requestKey, (code, msg, record) -> {
            loadingPopup.dismiss();
            wkVBinding.submitButton.setEnabled(true);
            if (code == 200) {
                // Only success drops the key, from both the store and the fields, so the next
                // submission gets a fresh one.
                RedPacketRequests.clearRequest(this, requestScope());
                requestKey = null;
                requestFingerprint = null;
                showToast("提现申请已提交");
                return;
            }
            // On failure the key and fingerprint stay in place, so retrying with the same data
            // resends the same key.
            showToast(TextUtils.isEmpty(msg) ? "提现申请失败，请稍后重试" : msg);
        });
    }

    @Override
    protected void initListener() {
        wkVBinding.maxButton.setOnClickListener(this::fillMaxAmount);
        wkVBinding.submitButton.setOnClickListener(this::onSubmitClicked);
    }

    @Override
    protected void initPresenter() {
        // Missing extra gives a balance of 0 until the wallet call answers.
        balance = getIntent().getLongExtra("balance", 0);
        RedPacketRequests.SavedRequest savedRequest = RedPacketRequests.loadRequest(this, requestScope());
        if (savedRequest != null) {
            requestKey = savedRequest.key;
            requestFingerprint = savedRequest.fingerprint;
        }
    }

    @Override
    protected void initView() {
        showBalance();
        loadWallet();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        String savedRequestKey = bundle.getString("vipchat.withdrawal.request_key");
        String savedRequestFingerprint = bundle.getString("vipchat.withdrawal.request_fingerprint");
        // Bundle values replace the current fields only when both are non-empty.
        if (!TextUtils.isEmpty(savedRequestKey) && !TextUtils.isEmpty(savedRequestFingerprint)) {
            requestKey = savedRequestKey;
            requestFingerprint = savedRequestFingerprint;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Null fields are stored as null, and onRestoreInstanceState skips them on restore.
        bundle.putString("vipchat.withdrawal.request_key", requestKey);
        bundle.putString("vipchat.withdrawal.request_fingerprint", requestFingerprint);
    }

    private void onSubmitClicked(View view) {
        submitWithdrawal();
    }

    @Override
    protected ActivityWithdrawalBinding getViewBinding() {
        return ActivityWithdrawalBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText("提现");
    }
}
