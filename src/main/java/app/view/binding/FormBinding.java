/*
 * Binds the form layout: inflate creates the view tree, and bind looks up the five required
 * children and returns a holder with typed access to them and to the LinearLayout root. Any
 * missing child stops binding with a NullPointerException that names that ID.
 */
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
 * Implements ViewBinding so generic code can reach the root through getRoot.
 */
public final class FormBinding implements ViewBinding {
    public final EditText inputText;
    public final ProgressBar progressBar;
    public final RadioGroup radioGroup;
    private final LinearLayout rootView;
    public final TextView statusText;
    public final TextView titleText;

    private FormBinding(LinearLayout rootView, EditText inputText, TextView titleText, RadioGroup radioGroup, ProgressBar progressBar, TextView statusText) {
        this.rootView = rootView;
        this.inputText = inputText;
        this.titleText = titleText;
        this.radioGroup = radioGroup;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FormBinding inflate(LayoutInflater layoutInflater) {
        // Inflates without a parent and never attaches.
        return inflate(layoutInflater, null, false);
    }

    public static FormBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // viewGroup is passed with attach false, so the returned view is the layout root and not
        // the parent. A true attachToParent then needs a non-null viewGroup.
        View inflate = layoutInflater.inflate(LayoutIds.form, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Lookups run in nested order and stop at the first null. The root is cast to LinearLayout, so
     * a view of another type fails with a ClassCastException.
     */
    public static FormBinding bind(View view) {
        // id tracks the ID being looked up, so the message names the first missing view in this
        // order.
        int id = ViewIds.inputText;
        EditText inputText = ViewBindings.findChildViewById(view, id);
        if (inputText != null) {
            id = ViewIds.titleText;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText != null) {
                id = ViewIds.radioGroup;
                RadioGroup radioGroup = ViewBindings.findChildViewById(view, id);
                if (radioGroup != null) {
                    id = ViewIds.progressBar;
                    ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                    if (progressBar != null) {
                        id = ViewIds.statusText;
                        TextView statusText = ViewBindings.findChildViewById(view, id);
                        if (statusText != null) {
                            return new FormBinding((LinearLayout) view, inputText, titleText, radioGroup, progressBar, statusText);
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the failing ID into its
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
