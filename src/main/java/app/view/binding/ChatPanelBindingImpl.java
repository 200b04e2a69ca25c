/*
 * Builds the chat panel binding from an already inflated view. A static table maps view IDs to
 * slots, mapBindings fills an array of views from the hierarchy, and the private constructor casts
 * each slot into a field of ChatPanelBinding. The layout declares no binding variables, so the
 * dirty-flag cycle only marks the binding pending, schedules a rebind and clears the mark again in
 * executeBindings.
 */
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
     * No included layouts are registered here. The two nested bindings are built from their slot
     * views in the private constructor instead.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    // view id -> index in the array filled by mapBindings
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Zero means nothing is pending. invalidateAll sets it and executeBindings clears it, both
     * under the object lock.
     */
    private long mDirtyFlags;

    static {
        // Slots 0 and 1 are left out of this table, and the constructor reads them as sideLayout
        // and rootRelative. The table must stay consistent with the casts in the private
        // constructor: for example, slot 8 from ViewIds.recyclerView becomes messageList.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public ChatPanelBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // The array length 34 covers slots 0 to 33, and 33 is the highest index used in the table.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 34, sIncludes, sViewsWithIds));
    }

    private ChatPanelBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] bindings) {
        // Slots 3 and 2 hold the root views of the included sub-layouts. Each is wrapped with its
        // own bind() only when non-null; otherwise the nested binding field is null.
        super(dataBindingComponent, view, 0, (ShapeBlurView) bindings[7], (LinearLayout) bindings[15], (LinearLayout) bindings[11], (FrameLayout) bindings[16], bindings[3] != null ? InputPanelBinding.bind((View) bindings[3]) : null, (LinearLayout) bindings[18], (AppCompatImageView) bindings[28], (LinearLayout) bindings[25], (AppCompatImageView) bindings[22], (RelativeContentContainer) bindings[5], (ContactEditText) bindings[23], (View) bindings[29], (AppCompatImageView) bindings[26], (FrameLayout) bindings[14], (TextView) bindings[24], (AppCompatImageView) bindings[6], (AppCompatImageView) bindings[27], (AppCompatImageView) bindings[21], (LinearLayout) bindings[20], (LinearLayout) bindings[19], (PanelContainer) bindings[32], (PanelView) bindings[33], (PanelSwitchLayout) bindings[4], (FrameLayout) bindings[17], (LinearLayout) bindings[12], (RecyclerView) bindings[8], (FrameLayout) bindings[9], (RelativeLayout) bindings[1], (LinearLayout) bindings[0], (LinearLayout) bindings[10], (AppCompatImageView) bindings[30], (TextView) bindings[13], (RecyclerView) bindings[31], bindings[2] != null ? EmotionPanelBinding.bind((View) bindings[2]) : null);
        // Set to all bits here, then replaced with 1 by invalidateAll below.
        this.mDirtyFlags = -1L;
        // The tags of the two slot-filled views are reset to null once they are captured, and
        // setRootTag then tags the root with this binding.
        this.rootRelative.setTag(null);
        this.sideLayout.setTag(null);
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
            // True from construction or invalidateAll until executeBindings has run.
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        // Accepts any variableId and ignores the value, because there is nothing to bind it to.
        return true;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            // With no variables, the only work is clearing the pending flag, so hasPendingBindings
            // turns false.
            this.mDirtyFlags = 0L;
        }
    }
}
