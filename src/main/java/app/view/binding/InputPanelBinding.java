package app.view.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

/**
 * View binding for the input panel slot (inputPanel) of act_chat_layout, which ChatPanelBindingImpl binds.
 */
public final class InputPanelBinding implements ViewBinding {
    private final FrameLayout rootView;

    private InputPanelBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override // androidx.viewbinding.ViewBinding
    public FrameLayout getRoot() {
        return rootView;
    }

    public static InputPanelBinding bind(View view) {
        return new InputPanelBinding((FrameLayout) view);
    }
}
