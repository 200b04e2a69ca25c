/*
 * Binds the loading layout, a LinearLayout root holding a progress bar and a content layout.
 * inflate creates the view tree and bind looks up both children.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

/**
 * Only two children are required, and a missing one makes bind throw.
 */
public final class LoadingBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout contentLayout;
    public final ProgressBar progressBar;

    private LoadingBinding(LinearLayout rootView, ProgressBar progressBar, LinearLayout contentLayout) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.contentLayout = contentLayout;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static LoadingBinding inflate(LayoutInflater layoutInflater) {
        // Inflates with no parent and leaves the view detached.
        return inflate(layoutInflater, null, false);
    }

    /**
     * The view is inflated unattached so that bind() gets the new root. A true attachToParent needs a non-null
     * viewGroup.
     */
    public static LoadingBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(LayoutIds.loading, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LoadingBinding bind(View view) {
        // The progress bar is checked first, so if both children are missing the message names
        // ViewIds.progressBar.
        int id = ViewIds.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
        if (progressBar != null) {
            id = ViewIds.contentLayout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(view, id);
            if (contentLayout != null) {
                return new LoadingBinding((LinearLayout) view, progressBar, contentLayout);
            }
        }
        // id still holds the last looked-up ID here, and that ID is the missing one.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
