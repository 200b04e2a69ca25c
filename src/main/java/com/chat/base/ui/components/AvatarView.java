package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import notifications.DensityUtils;

/**
 * The avatar of a user or group; a plain grey placeholder, as the app loads no pictures here.
 */
public class AvatarView extends ImageView {
    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFC0C4CC);
    }

    /** Sizes the view to a square of this many dp. */
    public void setSize(float dp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = params.height = DensityUtils.dpToPx(dp);
        setLayoutParams(params);
    }

    /** The avatar of the channel: the placeholder stays, as no pictures are loaded here. */
    public void showAvatar(String channelID, byte channelType) {
    }
}
