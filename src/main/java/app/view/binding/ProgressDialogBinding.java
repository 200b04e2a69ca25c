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
 * View binding for LayoutIds.progressDialog, with a LinearLayout root and three required children.
 */
public final class ProgressDialogBinding implements ViewBinding {
    public final MaterialButton actionButton;
    public final FrameLayout frameContainer;
    public final RadialProgressView progressView;
    private final LinearLayout rootView;

    private ProgressDialogBinding(LinearLayout linearLayout, FrameLayout frameLayout, RadialProgressView radialProgressView, MaterialButton materialButton) {
        this.rootView = linearLayout;
        this.frameContainer = frameLayout;
        this.progressView = radialProgressView;
        this.actionButton = materialButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ProgressDialogBinding inflate(LayoutInflater layoutInflater) {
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
        // The lookups run frameContainer, then progressView, then actionButton. The first one not
        // found is named in the NullPointerException, and later ones are never looked up.
        int i = ViewIds.frameContainer;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, i);
        if (frameLayout != null) {
            i = ViewIds.progressView;
            RadialProgressView radialProgressView = (RadialProgressView) ViewBindings.findChildViewById(view, i);
            if (radialProgressView != null) {
                i = ViewIds.actionButton;
                MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(view, i);
                if (materialButton != null) {
                    // This fails with ClassCastException if the root is not a LinearLayout.
                    return new ProgressDialogBinding((LinearLayout) view, frameLayout, radialProgressView, materialButton);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
