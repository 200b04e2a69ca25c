/*
 * Binds the progress dialog layout: a frame container, a radial progress view and an action button
 * under a LinearLayout root. inflate creates the tree, and bind checks each child in order and
 * stops at the first missing one with a NullPointerException that names its ID.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.RadialProgressView;
import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

/**
 * Fields are final and set once, so a binding always refers to the views of one inflated tree.
 */
public final class ProgressDialogBinding implements ViewBinding {
    public final MaterialButton actionButton;
    public final FrameLayout frameContainer;
    public final RadialProgressView progressView;
    private final LinearLayout rootView;

    private ProgressDialogBinding(LinearLayout rootView, FrameLayout frameContainer, RadialProgressView progressView, MaterialButton actionButton) {
        this.rootView = rootView;
        this.frameContainer = frameContainer;
        this.progressView = progressView;
        this.actionButton = actionButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ProgressDialogBinding inflate(LayoutInflater layoutInflater) {
        // No parent and no attachment.
        return inflate(layoutInflater, null, false);
    }

    /**
     * The view is inflated unattached and added only when attachToParent is true, in which case viewGroup must
     * be non-null.
     */
    public static ProgressDialogBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(LayoutIds.progressDialog, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static ProgressDialogBinding bind(View view) {
        // Lookup order is frame container, progress view, action button. id always holds the ID
        // being checked, so the error reports the first gap.
        int id = ViewIds.frameContainer;
        FrameLayout frameContainer = ViewBindings.findChildViewById(view, id);
        if (frameContainer != null) {
            id = ViewIds.progressView;
            RadialProgressView progressView = ViewBindings.findChildViewById(view, id);
            if (progressView != null) {
                id = ViewIds.actionButton;
                MaterialButton actionButton = ViewBindings.findChildViewById(view, id);
                if (actionButton != null) {
                    // The root is cast to LinearLayout, so binding a view of another type throws
                    // ClassCastException rather than the missing-view error.
                    return new ProgressDialogBinding((LinearLayout) view, frameContainer, progressView, actionButton);
                }
            }
        }
        // Only reached after a null lookup.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
