package app.view.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the emotion panel slot (includedPanel) of act_chat_layout, which ChatPanelBindingImpl binds.
 */
public final class EmotionPanelBinding implements ViewBinding {
    private final FrameLayout rootView;

    private EmotionPanelBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return rootView;
    }

    public static EmotionPanelBinding bind(View view) {
        return new EmotionPanelBinding((FrameLayout) view);
    }
}
