// Stand-in for PanelSwitchHelper's PanelSwitchLayout (com.effective.android.panel, not served by a registry here):
// a plain LinearLayout that lays out the chat screen's content above its panels.
package com.effective.android.panel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PanelSwitchLayout extends LinearLayout {
    public PanelSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
