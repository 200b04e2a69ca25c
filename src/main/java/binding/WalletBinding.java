/*
 * Gives the wallet screen its balance text, recharge and withdraw buttons, progress bar and bill
 * container. Each is looked up once under the LinearLayout root that inflate creates without a
 * parent, and getRoot returns that root.
 */
package binding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.wallet.
 */
public final class WalletBinding implements ViewBinding {
    public final TextView balanceText;
    public final Button rechargeButton;
    public final Button withdrawButton;
    public final ProgressBar progressBar;
    public final LinearLayout billContainer;
    private final LinearLayout rootView;

    private WalletBinding(LinearLayout rootView) {
        this.rootView = rootView;
        balanceText = rootView.findViewById(R.id.balanceText);
        rechargeButton = rootView.findViewById(R.id.rechargeButton);
        withdrawButton = rootView.findViewById(R.id.withdrawButton);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Like every lookup here, this is null if the wallet layout has no view with this id.
        billContainer = rootView.findViewById(R.id.billContainer);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WalletBinding inflate(LayoutInflater layoutInflater) {
        return new WalletBinding((LinearLayout) layoutInflater.inflate(R.layout.wallet, null, false));
    }
}
