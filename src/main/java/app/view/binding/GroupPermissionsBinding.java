/*
 * inflate builds the page without a parent or attachment, requires the content container, and
 * wraps both views. The caller places getRoot into a window and adds rows to contentLayout.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.LayoutIds;
import res.ViewIds;

/**
 * View binding for LayoutIds.groupPermissions: a scrolling page whose rows are added to
 * contentLayout.
 */
public final class GroupPermissionsBinding implements ViewBinding {
    private final ScrollView rootView;
    public final LinearLayout contentLayout;

    private GroupPermissionsBinding(ScrollView rootView, LinearLayout contentLayout) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static GroupPermissionsBinding inflate(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(LayoutIds.groupPermissions, null, false);
        LinearLayout contentLayout = ViewBindings.findChildViewById(view, ViewIds.contentLayout);
        // Fails at once with the missing id's resource name, instead of returning a binding whose
        // contentLayout is null.
        if (contentLayout == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(ViewIds.contentLayout)));
        }
        // The cast requires the layout's root to be a ScrollView, otherwise it throws
        // ClassCastException.
        return new GroupPermissionsBinding((ScrollView) view, contentLayout);
    }
}
