package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import res.LayoutIds;
import res.ViewIds;

/**
 * View binding for LayoutIds.refreshList. It holds the root LinearLayout and three child views,
 * and bind() requires all three to be present.
 */
public final class RefreshListBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView recyclerView;
    public final SmartRefreshLayout refreshLayout;
    public final AppCompatEditText searchEdit;

    private RefreshListBinding(LinearLayout rootView, RecyclerView recyclerView, SmartRefreshLayout refreshLayout, AppCompatEditText searchEdit) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.searchEdit = searchEdit;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static RefreshListBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * The layout is inflated unattached so that bind() always receives the inflated root, and it
     * is added by hand when attachToParent is true. With attachToParent true, viewGroup must be non-null or addView throws.
     */
    public static RefreshListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(LayoutIds.refreshList, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static RefreshListBinding bind(View view) {
        // id always holds the ID of the last lookup. The exception therefore names the first
        // required view that is missing, so the lookup order decides which view gets reported.
        int id = ViewIds.recyclerView;
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            id = ViewIds.refreshLayout;
            SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(view, id);
            if (refreshLayout != null) {
                id = ViewIds.searchEdit;
                AppCompatEditText searchEdit = ViewBindings.findChildViewById(view, id);
                if (searchEdit != null) {
                    // This cast throws ClassCastException if the layout's root is not a
                    // LinearLayout.
                    return new RefreshListBinding((LinearLayout) view, recyclerView, refreshLayout, searchEdit);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
