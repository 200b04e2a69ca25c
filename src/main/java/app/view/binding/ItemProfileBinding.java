/*
 * Binds the profile item layout: inflate builds the views, and bind finds seven required children
 * under the LinearLayout root and stores them in final fields. Lookups run in a fixed order, and
 * the first missing one ends binding with a NullPointerException that names its resource ID.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;

import res.LayoutIds;
import res.ViewIds;

/**
 * Holder for one inflated item. It keeps references only and adds no behaviour beyond getRoot.
 */
public final class ItemProfileBinding implements ViewBinding {
    public final AvatarView avatarView;
    public final LinearLayout headerLayout;
    /**
     * loadingBar is the view under ViewIds.progressBar and titleText comes from ViewIds.itemTitle,
     * so these field names differ from the layout IDs.
     */
    public final ProgressBar loadingBar;
    public final TextView nameText;
    private final LinearLayout rootView;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView titleText;

    private ItemProfileBinding(LinearLayout rootView, LinearLayout headerLayout, TextView titleText, ProgressBar loadingBar, TextView subtitleText, AvatarView avatarView, TextView nameText, TextView timeText) {
        this.rootView = rootView;
        this.headerLayout = headerLayout;
        this.titleText = titleText;
        this.loadingBar = loadingBar;
        this.subtitleText = subtitleText;
        this.avatarView = avatarView;
        this.nameText = nameText;
        this.timeText = timeText;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemProfileBinding inflate(LayoutInflater layoutInflater) {
        // Shortcut with no parent and no attachment.
        return inflate(layoutInflater, null, false);
    }

    /**
     * The view is inflated unattached so that bind() receives its root, and a true attachToParent needs a
     * non-null viewGroup.
     */
    public static ItemProfileBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(LayoutIds.itemProfile, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static ItemProfileBinding bind(View view) {
        // id is updated before each lookup so that the exception names the missing view. The order
        // is header, title, progress bar, subtitle, avatar, name, time.
        int id = ViewIds.headerLayout;
        LinearLayout headerLayout = ViewBindings.findChildViewById(view, id);
        if (headerLayout != null) {
            id = ViewIds.itemTitle;
            TextView titleText = ViewBindings.findChildViewById(view, id);
            if (titleText != null) {
                id = ViewIds.progressBar;
                ProgressBar loadingBar = ViewBindings.findChildViewById(view, id);
                if (loadingBar != null) {
                    id = ViewIds.subtitleText;
                    TextView subtitleText = ViewBindings.findChildViewById(view, id);
                    if (subtitleText != null) {
                        id = ViewIds.avatarView;
                        AvatarView avatarView = ViewBindings.findChildViewById(view, id);
                        if (avatarView != null) {
                            id = ViewIds.nameText;
                            TextView nameText = ViewBindings.findChildViewById(view, id);
                            if (nameText != null) {
                                id = ViewIds.timeText;
                                TextView timeText = ViewBindings.findChildViewById(view, id);
                                if (timeText != null) {
                                    // Every lookup succeeded at this point. The root itself must
                                    // be a LinearLayout, or the cast throws.
                                    return new ItemProfileBinding((LinearLayout) view, headerLayout, titleText, loadingBar, subtitleText, avatarView, nameText, timeText);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only on a failed lookup. For example, if avatarView is missing, id holds
        // ViewIds.avatarView and the message ends with its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
