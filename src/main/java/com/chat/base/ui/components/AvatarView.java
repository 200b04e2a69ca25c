package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar of a user or group; a plain grey placeholder, as the app loads no pictures here.
 */
public class AvatarView extends ImageView {
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFC0C4CC);
    }
}
