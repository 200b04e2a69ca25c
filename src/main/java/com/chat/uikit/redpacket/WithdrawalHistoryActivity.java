/*
 * Withdrawal history screen that fetches the user's withdrawal records and draws them as a
 * vertical list of cards. The list is built in code inside historyContainer. A loading view is
 * shown while the request runs. The call starts once from initData. When the result arrives,
 * renderHistory either shows one empty-state text or adds one card per record, with the amount and
 * status on the top line and the bank and time below.
 */
package com.chat.uikit.redpacket;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;

import binding.ActivityWithdrawalHistoryBinding;

import java.util.List;

import notifications.DensityUtils;
import res.ColorIds;
import res.ComposerItemIds;

public class WithdrawalHistoryActivity extends WKBaseActivity<ActivityWithdrawalHistoryBinding> {
    private void loadHistory() {
        wkVBinding.loadingView.setVisibility(View.VISIBLE);
        RedPacketModel.getInstance().getWithdrawals((code, msg, list) -> {
            // The loading view is hidden before either branch, so it also disappears on failure.
            wkVBinding.loadingView.setVisibility(View.GONE);
            if (code != 200) {
                // Falls back to a fixed text when the server message is null or empty.
                showToast(msg == null || msg.isEmpty() ? "读取提现记录失败" : msg);
                return;
            }
            renderHistory(list);
        });
    }

    private void renderHistory(List<?> records) {
        // The container is cleared first, so a repeated load replaces the cards instead of adding
        // to them.
        wkVBinding.historyContainer.removeAllViews();
        // A null list, which a failed call passes, is treated the same as an empty one.
        if (records == null || records.isEmpty()) {
            TextView empty = createTextView("暂无提现记录", 16, ContextCompat.getColor(this, ColorIds.emptyText));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, DensityUtils.dpToPx(80), 0, DensityUtils.dpToPx(80));
            wkVBinding.historyContainer.addView(empty);
            return;
        }
        for (Object object : records) {
            // Assumes every element is a Withdrawal. Any other element type throws a
            // ClassCastException here.
            Withdrawal record = (Withdrawal) object;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(ComposerItemIds.cardBackground);
            row.setPadding(DensityUtils.dpToPx(18), DensityUtils.dpToPx(16), DensityUtils.dpToPx(18), DensityUtils.dpToPx(16));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, DensityUtils.dpToPx(12));
            LinearLayout top = new LinearLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the amount fill the free space, which pushes the
            // status to the right edge.
            top.addView(createTextView(MoneyUtils.formatYuanWithSymbol(record.amount), 17, ContextCompat.getColor(this, ColorIds.primaryText)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(createTextView(record.status, 14, ContextCompat.getColor(this, ColorIds.danger)));
            row.addView(top);
            row.addView(createTextView(record.bank_name + "  " + record.created_at, 13, ContextCompat.getColor(this, ColorIds.secondaryText)));
            wkVBinding.historyContainer.addView(row, rowParams);
        }
    }

    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private TextView createTextView(String text, int sizeSp, int color) {
        TextView textView = new TextView(this);
        // Null text is shown as empty, for example a record with no status.
        textView.setText(orEmpty(text));
        // setTextSize with a bare number uses sp units.
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        return textView;
    }

    @Override
    protected void initData() {
        loadHistory();
    }

    @Override
    protected ActivityWithdrawalHistoryBinding getViewBinding() {
        return ActivityWithdrawalHistoryBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText("提现记录");
    }
}
