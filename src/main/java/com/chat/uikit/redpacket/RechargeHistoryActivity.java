/*
 * Shows the user's recharge orders as rows built in code. Each onResume refetches the orders, and
 * renderHistory empties the container before adding rows, so repeated loads do not stack. A
 * non-200 result shows a toast and leaves the rows already on screen.
 */
package com.chat.uikit.redpacket;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;

import app.view.binding.LoadingBinding;

import java.util.List;

import notifications.DensityUtils;

public class RechargeHistoryActivity extends WKBaseActivity<LoadingBinding> {

    @Override
    protected LoadingBinding getViewBinding() {
        return LoadingBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView textView) {
        textView.setText("\u5145\u503c\u8bb0\u5f55");
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHistory();
    }

    private void loadHistory() {
        wkVBinding.progressBar.setVisibility(View.VISIBLE);
        RedPacketModel.getInstance().getRechargeOrders((code, msg, list) -> onHistoryLoaded(code, msg, list));
    }

    private void onHistoryLoaded(int code, String msg, List list) {
        // The progress bar is hidden on every outcome, before the code is checked.
        wkVBinding.progressBar.setVisibility(View.GONE);
        if (code != 200) {
            showToast(msg == null || msg.isEmpty() ? "\u8bfb\u53d6\u5145\u503c\u8bb0\u5f55\u5931\u8d25" : msg);
            return;
        }
        renderHistory(list);
    }

    private void renderHistory(List list) {
        wkVBinding.contentLayout.removeAllViews();
        // A null list and an empty list both show the empty-state text instead of rows.
        if (list == null || list.isEmpty()) {
            TextView emptyView = createTextView("\u6682\u65e0\u5145\u503c\u8bb0\u5f55", 15, 0xff8b8f98);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setPadding(0, DensityUtils.dpToPx(48f), 0, 0);
            wkVBinding.contentLayout.addView(emptyView);
            return;
        }
        for (Object object : list) {
            // Elements must be RechargeOrder. Each one becomes a white card with the channel name
            // and amount on top and the time and status below.
            RechargeOrder order = (RechargeOrder) object;
            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setPadding(DensityUtils.dpToPx(18f), DensityUtils.dpToPx(16f), DensityUtils.dpToPx(18f), DensityUtils.dpToPx(16f));
            itemLayout.setBackgroundColor(0xffffffff);

            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the channel name take the leftover width, which pushes
            // the amount to the right edge.
            row.addView(createTextView(order.channel_name, 15, 0xff1f2329), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(createTextView(MoneyUtils.formatYuanWithSymbol(order.amount), 16, 0xff1f2329));
            itemLayout.addView(row);
            // Time and status are joined by two spaces on one smaller gray line.
            itemLayout.addView(createTextView(order.created_at + "  " + order.status, 12, 0xff8b8f98));
            wkVBinding.contentLayout.addView(itemLayout);
        }
    }

    private TextView createTextView(String text, int textSp, int color) {
        TextView textView = new TextView(this);
        // Null text is shown as an empty string, and the small vertical padding spaces the stacked
        // lines inside a card.
        textView.setText(text == null ? "" : text);
        textView.setTextSize(textSp);
        textView.setTextColor(color);
        textView.setPadding(0, DensityUtils.dpToPx(3f), 0, DensityUtils.dpToPx(3f));
        return textView;
    }
}
