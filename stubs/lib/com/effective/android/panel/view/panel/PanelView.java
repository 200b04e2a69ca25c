// Stand-in for PanelSwitchHelper's PanelView (com.effective.android.panel, not served by a registry here):
// a plain FrameLayout that lays out the chat screen's tool panel.
package com.effective.android.panel.view.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PanelView extends FrameLayout {
    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
