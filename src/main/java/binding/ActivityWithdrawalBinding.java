/*
 * Holds direct references to the withdrawal form's views, so a screen reads fields instead of
 * searching the view tree each time. inflate builds the layout without a parent and casts its root
 * to LinearLayout. The private constructor then resolves every id once under that root. getRoot
 * hands back the same root for the screen to attach.
 */
package binding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import my.vipchat.app.R;

/**
 * View binding for R.layout.activity_withdrawal.
 */
public final class ActivityWithdrawalBinding implements ViewBinding {
    public final TextView balanceText;
    public final EditText amountInput;
    /**
     * Typed as TextView, so the view with this id in the layout must be a TextView or a subclass
     * of it, or the generic findViewById cast throws on assignment.
     */
    public final TextView maxButton;
    public final EditText nameInput;
    public final EditText cardInput;
    public final EditText idInput;
    public final EditText bankInput;
    public final EditText branchInput;
    public final CheckBox agreementCheck;
    public final Button submitButton;
    private final LinearLayout rootView;

    private ActivityWithdrawalBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup searches only under rootView and yields null when the layout has no view
        // with that id.
        balanceText = rootView.findViewById(R.id.balanceText);
        amountInput = rootView.findViewById(R.id.amountInput);
        maxButton = rootView.findViewById(R.id.maxButton);
        nameInput = rootView.findViewById(R.id.nameInput);
        cardInput = rootView.findViewById(R.id.cardInput);
        idInput = rootView.findViewById(R.id.idInput);
        bankInput = rootView.findViewById(R.id.bankInput);
        branchInput = rootView.findViewById(R.id.branchInput);
        agreementCheck = rootView.findViewById(R.id.agreementCheck);
        submitButton = rootView.findViewById(R.id.submitButton);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityWithdrawalBinding inflate(LayoutInflater layoutInflater) {
        // With a null parent and attachToRoot false, the root has no layout params until the
        // caller adds it. If the layout's root is not a LinearLayout, the cast throws.
        return new ActivityWithdrawalBinding((LinearLayout) layoutInflater.inflate(R.layout.activity_withdrawal, null, false));
    }
}
