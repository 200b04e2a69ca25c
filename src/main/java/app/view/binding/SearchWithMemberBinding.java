/*
 * Binding for a page whose root is the refresh layout itself and whose only required child is the
 * message RecyclerView. inflate delegates to bind, so both paths run the same check.
 */
package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import res.LayoutIds;
import res.ViewIds;

/**
 * View binding for LayoutIds.searchWithMember: the refresh layout at its root around the message
 * list.
 */
public final class SearchWithMemberBinding implements ViewBinding {
    public final RecyclerView recyclerView;
    public final SmartRefreshLayout refreshLayout;

    private SearchWithMemberBinding(SmartRefreshLayout refreshLayout, RecyclerView recyclerView) {
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
    }

    @Override
    public SmartRefreshLayout getRoot() {
        return refreshLayout;
    }

    public static SearchWithMemberBinding inflate(LayoutInflater layoutInflater) {
        return bind(layoutInflater.inflate(LayoutIds.searchWithMember, null, false));
    }

    /**
     * Accepts a view that is already inflated. If the recycler view is missing it throws with the
     * id's resource name. The view passed in must itself be the SmartRefreshLayout, or the cast
     * fails.
     */
    public static SearchWithMemberBinding bind(View view) {
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, ViewIds.recyclerView);
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(ViewIds.recyclerView)));
        }
        return new SearchWithMemberBinding((SmartRefreshLayout) view, recyclerView);
    }
}
