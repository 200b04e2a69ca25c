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
 * View binding for LayoutIds.itemProfile. bind() requires all seven children and a LinearLayout
 * root.
 */
public final class ItemProfileBinding implements ViewBinding {
    public final AvatarView avatarView;
    public final LinearLayout headerLayout;
    public final ProgressBar loadingBar;
    public final TextView nameText;
    private final LinearLayout rootView;
    public final TextView subtitleText;
    public final TextView timeText;
    public final TextView titleText;

    /**
     * The arguments are positional, and four of them are TextViews. Their order must match the
     * lookups in bind(), or the text fields get swapped without a compile error.
     */
    private ItemProfileBinding(LinearLayout linearLayout, LinearLayout linearLayout2, TextView textView, ProgressBar progressBar, TextView textView2, AvatarView avatarView, TextView textView3, TextView textView4) {
        this.rootView = linearLayout;
        this.headerLayout = linearLayout2;
        this.titleText = textView;
        this.loadingBar = progressBar;
        this.subtitleText = textView2;
        this.avatarView = avatarView;
        this.nameText = textView3;
        this.timeText = textView4;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemProfileBinding inflate(LayoutInflater layoutInflater) {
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
        int i = ViewIds.headerLayout;
        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, i);
        if (linearLayout != null) {
            // titleText is filled from ViewIds.itemTitle and loadingBar from ViewIds.progressBar.
            // A failure message shows these resource names, not the field names.
            i = ViewIds.itemTitle;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = ViewIds.progressBar;
                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(view, i);
                if (progressBar != null) {
                    i = ViewIds.subtitleText;
                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, i);
                    if (textView2 != null) {
                        i = ViewIds.avatarView;
                        AvatarView avatarView = (AvatarView) ViewBindings.findChildViewById(view, i);
                        if (avatarView != null) {
                            i = ViewIds.nameText;
                            TextView textView3 = (TextView) ViewBindings.findChildViewById(view, i);
                            if (textView3 != null) {
                                i = ViewIds.timeText;
                                TextView textView4 = (TextView) ViewBindings.findChildViewById(view, i);
                                if (textView4 != null) {
                                    // The first view missing in this lookup order is the one
                                    // reported, and the views after it are not checked.
                                    return new ItemProfileBinding((LinearLayout) view, linearLayout, textView, progressBar, textView2, avatarView, textView3, textView4);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
