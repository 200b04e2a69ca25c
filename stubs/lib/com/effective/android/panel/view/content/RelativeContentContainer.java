// Stand-in for PanelSwitchHelper's RelativeContentContainer (com.effective.android.panel, not served by a registry here):
// a plain RelativeLayout that lays out the chat screen's message list and input bar.
package com.effective.android.panel.view.content;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeContentContainer extends RelativeLayout {
    public RelativeContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
