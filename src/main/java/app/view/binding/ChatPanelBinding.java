/*
 * Holds a final, typed reference to each view of the chat screen layout, plus two nested bindings
 * for included sub-layouts, so screen code can reach views without its own lookups. The abstract
 * class only stores what its constructor receives. ChatPanelBindingImpl finds the views with
 * mapBindings and passes them in by position. Every field is set once in the constructor, so the
 * set of views is fixed for the life of the binding. Adding a view means changing the fields, the
 * constructor and the call in ChatPanelBindingImpl together.
 */
package app.view.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.ui.components.ContactEditText;
import com.chat.base.views.blurview.ShapeBlurView;
import com.effective.android.panel.view.PanelSwitchLayout;
import com.effective.android.panel.view.content.RelativeContentContainer;
import com.effective.android.panel.view.panel.PanelContainer;
import com.effective.android.panel.view.panel.PanelView;

/**
 * Extends ViewDataBinding, so rebind scheduling and the root view are handled by the base class
 * and this layer adds only the view fields.
 */
public abstract class ChatPanelBinding extends ViewDataBinding {
    public final ShapeBlurView blurView;
    public final LinearLayout bottomBar;
    public final LinearLayout bottomLayout;
    public final LinearLayout emojiLayout;
    public final RecyclerView emojiList;
    public final FrameLayout frameTop;
    public final AppCompatImageView imageButton;
    /**
     * Nested binding for the input sub-layout. ChatPanelBindingImpl passes null when its slot
     * holds no view, so callers should check it before use.
     */
    public final InputPanelBinding inputPanel;
    /**
     * Nested binding for the emotion sub-layout, null under the same condition as inputPanel.
     */
    public final EmotionPanelBinding includedPanel;
    public final FrameLayout overlayLayout;
    public final TextView sendButton;
    public final FrameLayout sendContainer;
    public final LinearLayout sideLayout;
    public final LinearLayout recordLayout;
    public final FrameLayout voiceContainer;
    public final AppCompatImageView emojiButton;
    public final LinearLayout moreLayout;
    public final AppCompatImageView moreButton;
    public final RelativeContentContainer contentContainer;
    public final ContactEditText inputEdit;
    public final View dividerView;
    public final AppCompatImageView voiceButton;
    public final AppCompatImageView keyboardButton;
    public final AppCompatImageView addButton;
    public final AppCompatImageView faceButton;
    public final LinearLayout toolLayout;
    public final LinearLayout recordPanel;
    public final PanelContainer panelContainer;
    public final PanelView panelView;
    public final PanelSwitchLayout panelSwitch;
    public final LinearLayout listContainer;
    /**
     * Filled from the view registered under ViewIds.recyclerView, not from an ID named after this
     * field.
     */
    public final RecyclerView messageList;
    /**
     * rootRelative and sideLayout are the two views that ChatPanelBindingImpl takes from slots 1
     * and 0, which are not in its ID table.
     */
    public final RelativeLayout rootRelative;
    public final TextView hintText;

    /**
     * Parameters arrive in a different order than the fields are declared, and the subclass passes
     * them by position. Reordering a parameter here needs the matching cast moved in
     * ChatPanelBindingImpl, or a view lands in the wrong field or a cast fails.
     */
    protected ChatPanelBinding(Object bindingComponent, View root, int localFieldCount, ShapeBlurView blurView, LinearLayout bottomBar, LinearLayout recordLayout, FrameLayout voiceContainer, InputPanelBinding inputPanel, LinearLayout emojiLayout, AppCompatImageView emojiButton, LinearLayout moreLayout, AppCompatImageView moreButton, RelativeContentContainer contentContainer, ContactEditText inputEdit, View dividerView, AppCompatImageView voiceButton, FrameLayout sendContainer, TextView sendButton, AppCompatImageView keyboardButton, AppCompatImageView addButton, AppCompatImageView faceButton, LinearLayout toolLayout, LinearLayout recordPanel, PanelContainer panelContainer, PanelView panelView, PanelSwitchLayout panelSwitch, FrameLayout frameTop, LinearLayout listContainer, RecyclerView messageList, FrameLayout overlayLayout, RelativeLayout rootRelative, LinearLayout sideLayout, LinearLayout bottomLayout, AppCompatImageView imageButton, TextView hintText, RecyclerView emojiList, EmotionPanelBinding includedPanel) {
        // localFieldCount is the count of locally observed fields, and ChatPanelBindingImpl passes 0.
        super(bindingComponent, root, localFieldCount);
        // Each assignment copies only the reference, and the views stay part of the inflated
        // hierarchy under root.
        this.blurView = blurView;
        this.bottomBar = bottomBar;
        this.recordLayout = recordLayout;
        this.voiceContainer = voiceContainer;
        this.inputPanel = inputPanel;
        this.emojiLayout = emojiLayout;
        this.emojiButton = emojiButton;
        this.moreLayout = moreLayout;
        this.moreButton = moreButton;
        this.contentContainer = contentContainer;
        this.inputEdit = inputEdit;
        this.dividerView = dividerView;
        this.voiceButton = voiceButton;
        this.sendContainer = sendContainer;
        this.sendButton = sendButton;
        this.keyboardButton = keyboardButton;
        this.addButton = addButton;
        this.faceButton = faceButton;
        this.toolLayout = toolLayout;
        this.recordPanel = recordPanel;
        this.panelContainer = panelContainer;
        this.panelView = panelView;
        this.panelSwitch = panelSwitch;
        this.frameTop = frameTop;
        this.listContainer = listContainer;
        this.messageList = messageList;
        this.overlayLayout = overlayLayout;
        this.rootRelative = rootRelative;
        this.sideLayout = sideLayout;
        this.bottomLayout = bottomLayout;
        this.imageButton = imageButton;
        this.hintText = hintText;
        this.emojiList = emojiList;
        this.includedPanel = includedPanel;
    }
}
