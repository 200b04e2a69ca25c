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
 * Data binding base for the chat panel layout. Its fields are set only by this constructor, which
 * ChatPanelBindingImpl calls with arguments by position.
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
     * This is null when the included view was not found, and the same holds for includedPanel.
     */
    public final InputPanelBinding inputPanel;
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
    public final RecyclerView messageList;
    public final RelativeLayout rootRelative;
    public final TextView hintText;

    /**
     * The parameter order differs from the field order. Many parameters share a type (nine
     * LinearLayout, seven AppCompatImageView, four FrameLayout, two TextView, two RecyclerView),
     * so a reordered argument still compiles but binds the wrong view.
     */
    protected ChatPanelBinding(Object obj, View view, int i, ShapeBlurView shapeBlurView, LinearLayout linearLayout, LinearLayout linearLayout2, FrameLayout frameLayout, InputPanelBinding inputPanelBinding, LinearLayout linearLayout3, AppCompatImageView appCompatImageView, LinearLayout linearLayout4, AppCompatImageView appCompatImageView2, RelativeContentContainer relativeContentContainer, ContactEditText contactEditText, View view2, AppCompatImageView appCompatImageView3, FrameLayout frameLayout2, TextView textView, AppCompatImageView appCompatImageView4, AppCompatImageView appCompatImageView5, AppCompatImageView appCompatImageView6, LinearLayout linearLayout5, LinearLayout linearLayout6, PanelContainer panelContainer, PanelView panelView, PanelSwitchLayout panelSwitchLayout, FrameLayout frameLayout3, LinearLayout linearLayout7, RecyclerView recyclerView, FrameLayout frameLayout4, RelativeLayout relativeLayout, LinearLayout linearLayout8, LinearLayout linearLayout9, AppCompatImageView appCompatImageView7, TextView textView2, RecyclerView recyclerView2, EmotionPanelBinding emotionPanelBinding) {
        // i is the count of locally observed fields, and ChatPanelBindingImpl passes 0.
        super(obj, view, i);
        this.blurView = shapeBlurView;
        this.bottomBar = linearLayout;
        this.recordLayout = linearLayout2;
        this.voiceContainer = frameLayout;
        this.inputPanel = inputPanelBinding;
        this.emojiLayout = linearLayout3;
        this.emojiButton = appCompatImageView;
        this.moreLayout = linearLayout4;
        this.moreButton = appCompatImageView2;
        this.contentContainer = relativeContentContainer;
        this.inputEdit = contactEditText;
        this.dividerView = view2;
        this.voiceButton = appCompatImageView3;
        this.sendContainer = frameLayout2;
        this.sendButton = textView;
        this.keyboardButton = appCompatImageView4;
        this.addButton = appCompatImageView5;
        this.faceButton = appCompatImageView6;
        this.toolLayout = linearLayout5;
        this.recordPanel = linearLayout6;
        this.panelContainer = panelContainer;
        this.panelView = panelView;
        this.panelSwitch = panelSwitchLayout;
        this.frameTop = frameLayout3;
        this.listContainer = linearLayout7;
        this.messageList = recyclerView;
        this.overlayLayout = frameLayout4;
        this.rootRelative = relativeLayout;
        this.sideLayout = linearLayout8;
        this.bottomLayout = linearLayout9;
        this.imageButton = appCompatImageView7;
        this.hintText = textView2;
        this.emojiList = recyclerView2;
        this.includedPanel = emotionPanelBinding;
    }
}
