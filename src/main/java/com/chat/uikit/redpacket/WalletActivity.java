/*
 * Shows the current balance and the account ledger, with entry points to recharge, withdrawal and
 * withdrawal history. Each onResume fires two independent requests, getWallet and getLedger, whose
 * callbacks update separate views and may arrive in either order. The loaded balance is kept in a
 * field so openWithdrawal can pass it to WithdrawalActivity as the balance extra.
 */
package com.chat.uikit.redpacket;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;

import binding.WalletBinding;

import java.util.List;

import notifications.DensityUtils;
import res.ColorIds;

public class WalletActivity extends WKBaseActivity<WalletBinding> {

    /**
     * Holds the last loaded value, or 0 before any wallet arrives; this is the value the
     * withdrawal screen receives.
     */
    private long balance;

    @Override
    protected WalletBinding getViewBinding() {
        return WalletBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText("\u6211\u7684\u4f59\u989d");
    }

    @Override
    protected String getRightTvText(TextView textView) {
        return "\u63d0\u73b0\u8bb0\u5f55";
    }

    @Override
    protected void rightLayoutClick() {
        startActivity(new Intent(this, WithdrawalHistoryActivity.class));
    }

    @Override
    protected void initListener() {
        wkVBinding.rechargeButton.setOnClickListener(v -> openRecharge(v));
        wkVBinding.withdrawButton.setOnClickListener(v -> openWithdrawal(v));
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBalance();
        loadBills();
    }

    private void loadBalance() {
        RedPacketModel.getInstance().getWallet((code, msg, wallet) -> onBalanceResult(code, msg, wallet));
    }

    private void onBalanceResult(int code, String msg, Wallet wallet) {
        // Any non-empty msg is shown as a toast, even alongside a wallet. The code is not checked,
        // and the balance updates whenever a wallet is present.
        if (msg != null && !msg.isEmpty()) {
            showToast(msg);
        }
        if (wallet != null) {
            balance = wallet.balance;
            wkVBinding.balanceText.setText(MoneyUtils.formatYuanWithSymbol(balance));
        }
    }

    private void loadBills() {
        wkVBinding.progressBar.setVisibility(View.VISIBLE);
        RedPacketModel.getInstance().getLedger((code, msg, list) -> onBillsLoaded(code, msg, list));
    }

    private void onBillsLoaded(int code, String msg, List list) {
        wkVBinding.progressBar.setVisibility(View.GONE);
        // A failed ledger load leaves the previous rows in place; only the progress bar changes.
        if (code != 200) {
            showToast(msg == null || msg.isEmpty() ? "\u8bfb\u53d6\u8d26\u6237\u660e\u7ec6\u5931\u8d25" : msg);
            return;
        }
        showBills(list);
    }

    private void showBills(List bills) {
        // Removing the old rows first keeps repeated onResume loads from stacking duplicates.
        wkVBinding.billContainer.removeAllViews();
        if (bills == null || bills.isEmpty()) {
            TextView emptyView = createTextView("\u6682\u65e0\u8d26\u53d8\u8bb0\u5f55", 15, ContextCompat.getColor(this, ColorIds.hint_text));
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setPadding(0, DensityUtils.dpToPx(32f), 0, DensityUtils.dpToPx(32f));
            wkVBinding.billContainer.addView(emptyView);
            return;
        }
        for (Object object : bills) {
            // Elements must be LedgerEntry. Each row shows the title and signed amount on top and
            // created_at below.
            LedgerEntry bill = (LedgerEntry) object;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, DensityUtils.dpToPx(13f), 0, DensityUtils.dpToPx(13f));
            LinearLayout top = new LinearLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            // A zero-width title with weight 1 takes the leftover space and pushes the amount to
            // the right.
            top.addView(createTextView(bill.title, 15, ContextCompat.getColor(this, ColorIds.primaryText)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // Credits and debits alike are written with their sign.
            String amount = (bill.amount < 0 ? "-" : "+") + MoneyUtils.formatYuan(Math.abs(bill.amount));
            // Example: amount -1250 prints as "-" plus formatYuan(1250) in primaryText, while 0
            // and positive values get "+" and the danger color.
            top.addView(createTextView(amount, 16, ContextCompat.getColor(this, bill.amount < 0 ? ColorIds.primaryText : ColorIds.danger)));
            row.addView(top);
            row.addView(createTextView(bill.created_at, 12, ContextCompat.getColor(this, ColorIds.hint_text)));
            wkVBinding.billContainer.addView(row);
        }
    }

    private TextView createTextView(String text, int textSp, int color) {
        TextView textView = new TextView(this);
        // Null text is shown as empty; no padding is set here, so row spacing comes from each
        // row's own padding.
        textView.setText(text == null ? "" : text);
        textView.setTextSize(textSp);
        textView.setTextColor(color);
        return textView;
    }

    private void openRecharge(View view) {
        startActivity(new Intent(this, RechargeActivity.class));
    }

    private void openWithdrawal(View view) {
        Intent intent = new Intent(this, WithdrawalActivity.class);
        // Passes whatever the balance field holds at click time, which is 0 if no wallet has
        // loaded yet.
        intent.putExtra("balance", balance);
        startActivity(intent);
    }
}
