package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

/**
 * View binding for LayoutIds.form. bind() requires all five children, and the root must be a
 * LinearLayout.
 */
public final class FormBinding implements ViewBinding {
    public final EditText inputText;
    public final ProgressBar progressBar;
    public final RadioGroup radioGroup;
    private final LinearLayout rootView;
    public final TextView statusText;
    public final TextView titleText;

    /**
     * The parameters follow the lookup order in bind(), not the field order. The two TextView
     * parameters are positional, so swapping them would silently swap titleText and statusText.
     */
    private FormBinding(LinearLayout linearLayout, EditText editText, TextView textView, RadioGroup radioGroup, ProgressBar progressBar, TextView textView2) {
        this.rootView = linearLayout;
        this.inputText = editText;
        this.titleText = textView;
        this.radioGroup = radioGroup;
        this.progressBar = progressBar;
        this.statusText = textView2;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FormBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static FormBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(LayoutIds.form, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static FormBinding bind(View view) {
        // i tracks the ID being looked up, so the message names the first missing view in this
        // order.
        int i = ViewIds.inputText;
        EditText editText = (EditText) ViewBindings.findChildViewById(view, i);
        if (editText != null) {
            i = ViewIds.titleText;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = ViewIds.radioGroup;
                RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(view, i);
                if (radioGroup != null) {
                    i = ViewIds.progressBar;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, i);
                    if (progressBar != null) {
                        i = ViewIds.statusText;
                        TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                        if (textView2 != null) {
                            // textView is the view found under ViewIds.titleText, and textView2 is
                            // the one found under ViewIds.statusText.
                            return new FormBinding((LinearLayout) view, editText, textView, radioGroup, progressBar, textView2);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
