/*
 * Gives a screen the withdrawal history layout's loading indicator and its history container,
 * resolved once under the inflated root. getRoot returns that root for attaching.
 */
package binding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.activity_withdrawal_history.
 */
public final class ActivityWithdrawalHistoryBinding implements ViewBinding {
    public final ProgressBar loadingView;
    public final LinearLayout historyContainer;
    private final LinearLayout rootView;

    private ActivityWithdrawalHistoryBinding(LinearLayout rootView) {
        this.rootView = rootView;
        loadingView = rootView.findViewById(R.id.loadingView);
        historyContainer = rootView.findViewById(R.id.historyContainer);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityWithdrawalHistoryBinding inflate(LayoutInflater layoutInflater) {
        // Inflated without a parent, so the caller supplies layout params when adding the root.
        // The cast throws if the layout's root is not a LinearLayout.
        return new ActivityWithdrawalHistoryBinding((LinearLayout) layoutInflater.inflate(R.layout.activity_withdrawal_history, null, false));
    }
}
