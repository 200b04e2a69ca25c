/*
 * Draws one round dot per ToggleFlag. setItems replaces the whole list, and each bind colours the
 * dot from the flag's enabled state.
 */
package app.composer.tools;

import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import res.ColorIds;
import res.LayoutIds;
import res.ViewIds;

/**
 * The page dots under the composer's tool pager: the current page's dot is dark, the others pale.
 */
public class ComposerIndicatorAdapter extends BaseQuickAdapter<ToggleFlag, BaseViewHolder> {

    public ComposerIndicatorAdapter() {
        super(LayoutIds.composerIndicatorItem);
    }

    public void setItems(List<ToggleFlag> items) {
        setList(items);
    }

    @Override
    protected void convert(BaseViewHolder holder, ToggleFlag item) {
        // A fresh drawable is built on each bind, so recycled rows never share or keep a stale
        // background colour.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(getContext(), item.getEnabled() ? ColorIds.primaryText : ColorIds.disabledText));
        holder.getView(ViewIds.indicatorDot).setBackground(dot);
    }
}
