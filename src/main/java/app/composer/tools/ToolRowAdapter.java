/*
 * Shows a vertical list of rows, each laid out as a nested four-column grid of composer menu
 * items. Every bind builds a new ComposerToolAdapter for its row and wires that adapter's item
 * clicks through ViewClickHelper to dispatchClick. dispatchClick looks the item up and hands it to
 * the shared listener.
 */
package app.composer.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import com.chat.uikit.chat.manager.ComposerMenu;

import click.ViewClickHelper;

import res.LayoutIds;
import res.ViewIds;

public class ToolRowAdapter extends RecyclerView.Adapter<ToolRowAdapter.RowHolder> {

    /**
     * The outer index is the row position and the inner list holds that row's items. The list is
     * kept by reference, so later changes to it show up here.
     */
    private final List<List<entity.ComposerMenuItem>> items;
    private final LayoutInflater inflater;
    private final ComposerMenu.ItemClickListener listener;
    private final int contentWidth;

    public ToolRowAdapter(Context context, List<List<entity.ComposerMenuItem>> items, int contentWidth, ComposerMenu.ItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.contentWidth = contentWidth;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(LayoutIds.composerToolRow, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        bindRow(holder, position);
    }

    public void bindRow(RowHolder holder, int position) {
        List<entity.ComposerMenuItem> rowItems = items.get(position);
        // A new inner adapter is made per bind, so a recycled holder never shows the previous
        // row's items.
        ComposerToolAdapter rowAdapter = new ComposerToolAdapter(rowItems, contentWidth);
        holder.recyclerView.setLayoutManager(new GridLayoutManager(holder.recyclerView.getContext(), 4));
        holder.recyclerView.setAdapter(rowAdapter);
        // With nested scrolling off, the inner grid does not take part in the outer list's
        // scrolling.
        holder.recyclerView.setNestedScrollingEnabled(false);
        rowAdapter.setOnItemClickListener((adapter, view, rowIndex) -> setupClick(rowAdapter, adapter, view, rowIndex));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setupClick(ComposerToolAdapter rowAdapter, BaseQuickAdapter<?, ?> adapter, View view, int position) {
        ViewClickHelper.handleClick(view, v -> dispatchClick(rowAdapter, position, v));
    }

    private void dispatchClick(ComposerToolAdapter rowAdapter, int position, View view) {
        // The item is looked up from the row adapter only when the click is dispatched. A null
        // item or a null listener drops the click without any action.
        entity.ComposerMenuItem item = rowAdapter.getItemOrNull(position);
        if (item != null && listener != null) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Holds the row's inner RecyclerView, which is looked up once when the row view is created.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;

        RowHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(ViewIds.toolGrid);
        }
    }
}
