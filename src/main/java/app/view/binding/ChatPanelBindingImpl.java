package app.view.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.ui.components.ContactEditText;
import com.chat.base.views.blurview.ShapeBlurView;
import com.effective.android.panel.view.PanelSwitchLayout;
import com.effective.android.panel.view.content.RelativeContentContainer;
import com.effective.android.panel.view.panel.PanelContainer;
import com.effective.android.panel.view.panel.PanelView;

import res.ViewIds;

public class ChatPanelBindingImpl extends ChatPanelBinding {
    /**
     * No include table is needed, because the two included layouts come back through slots 2 and 3
     * and are bound with their own bind().
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    // view id -> index in the array filled by mapBindings
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * A value of 1 means a rebind is pending, and 0 means none is pending.
     */
    private long mDirtyFlags;

    static {
        // Slots 0 and 1 are not listed here, because mapBindings fills them from tagged views
        // (sideLayout and rootRelative). There are 34 slots in all, 0 to 33, so adding an ID needs
        // a new slot and a higher count in the constructor.
        sViewsWithIds.put(ViewIds.includedPanel, 2);
        sViewsWithIds.put(ViewIds.inputPanel, 3);
        sViewsWithIds.put(ViewIds.panelSwitch, 4);
        sViewsWithIds.put(ViewIds.contentContainer, 5);
        sViewsWithIds.put(ViewIds.keyboardButton, 6);
        sViewsWithIds.put(ViewIds.blurView, 7);
        sViewsWithIds.put(ViewIds.recyclerView, 8);
        sViewsWithIds.put(ViewIds.overlayLayout, 9);
        sViewsWithIds.put(ViewIds.bottomLayout, 10);
        sViewsWithIds.put(ViewIds.recordLayout, 11);
        sViewsWithIds.put(ViewIds.listContainer, 12);
        sViewsWithIds.put(ViewIds.hintText, 13);
        sViewsWithIds.put(ViewIds.sendContainer, 14);
        sViewsWithIds.put(ViewIds.bottomBar, 15);
        sViewsWithIds.put(ViewIds.voiceContainer, 16);
        sViewsWithIds.put(ViewIds.frameTop, 17);
        sViewsWithIds.put(ViewIds.emojiLayout, 18);
        sViewsWithIds.put(ViewIds.recordPanel, 19);
        sViewsWithIds.put(ViewIds.toolLayout, 20);
        sViewsWithIds.put(ViewIds.faceButton, 21);
        sViewsWithIds.put(ViewIds.moreButton, 22);
        sViewsWithIds.put(ViewIds.inputEdit, 23);
        sViewsWithIds.put(ViewIds.sendButton, 24);
        sViewsWithIds.put(ViewIds.moreLayout, 25);
        sViewsWithIds.put(ViewIds.voiceButton, 26);
        sViewsWithIds.put(ViewIds.addButton, 27);
        sViewsWithIds.put(ViewIds.emojiButton, 28);
        sViewsWithIds.put(ViewIds.dividerView, 29);
        sViewsWithIds.put(ViewIds.imageButton, 30);
        sViewsWithIds.put(ViewIds.emojiList, 31);
        sViewsWithIds.put(ViewIds.panelContainer, 32);
        sViewsWithIds.put(ViewIds.panelView, 33);
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int i, Object obj, int i2) {
        return false;
    }

    public ChatPanelBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // The 34 must cover the highest slot index used, which is 33, plus one.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 34, sIncludes, sViewsWithIds));
    }

    private ChatPanelBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] objArr) {
        // Each cast must match the view type at that slot in the layout, or construction throws
        // ClassCastException. The included panels are bound only when their slot is non-null.
        super(dataBindingComponent, view, 0, (ShapeBlurView) objArr[7], (LinearLayout) objArr[15], (LinearLayout) objArr[11], (FrameLayout) objArr[16], objArr[3] != null ? InputPanelBinding.bind((View) objArr[3]) : null, (LinearLayout) objArr[18], (AppCompatImageView) objArr[28], (LinearLayout) objArr[25], (AppCompatImageView) objArr[22], (RelativeContentContainer) objArr[5], (ContactEditText) objArr[23], (View) objArr[29], (AppCompatImageView) objArr[26], (FrameLayout) objArr[14], (TextView) objArr[24], (AppCompatImageView) objArr[6], (AppCompatImageView) objArr[27], (AppCompatImageView) objArr[21], (LinearLayout) objArr[20], (LinearLayout) objArr[19], (PanelContainer) objArr[32], (PanelView) objArr[33], (PanelSwitchLayout) objArr[4], (FrameLayout) objArr[17], (LinearLayout) objArr[12], (RecyclerView) objArr[8], (FrameLayout) objArr[9], (RelativeLayout) objArr[1], (LinearLayout) objArr[0], (LinearLayout) objArr[10], (AppCompatImageView) objArr[30], (TextView) objArr[13], (RecyclerView) objArr[31], objArr[2] != null ? EmotionPanelBinding.bind((View) objArr[2]) : null);
        // invalidateAll() replaces this value with 1 straight away.
        this.mDirtyFlags = -1L;
        // These two views were located through their binding tags, which are cleared once
        // mapBindings has read them.
        this.rootRelative.setTag(null);
        this.sideLayout.setTag(null);
        // Stores this binding on the root so that DataBindingUtil.getBinding can find it later.
        setRootTag(view);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int i, Object obj) {
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
