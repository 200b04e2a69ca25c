/*
 * Gives a message bubble a new rounded background each time setup runs. A sent message takes the
 * sentBubble colour and any other takes rowBackground, and STYLE_FLAME adds an outline in the
 * danger colour. WKChatBaseProvider picks the style from the message's flame flag and calls setup
 * on each bind.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.chat.base.msgitem.WKChatIteMsgFromType;

import notifications.DensityUtils;
import res.ColorIds;

/**
 * A message bubble: rounded, in the sender's colour, outlined in red for a burn-after-reading
 * message.
 */
public class BubbleLayout extends LinearLayout {
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_FLAME = 1;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(int style, WKChatIteMsgFromType from, int type) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(DensityUtils.dpToPx(10f));
        // Only SEND picks sentBubble; RECEIVED gets the row background colour.
        background.setColor(ContextCompat.getColor(getContext(), from == WKChatIteMsgFromType.SEND ? ColorIds.sentBubble : ColorIds.rowBackground));
        if (style == STYLE_FLAME) {
            // The outline is 1 dp, converted to pixels; STYLE_PLAIN and any other value get no
            // outline.
            background.setStroke(DensityUtils.dpToPx(1f), ContextCompat.getColor(getContext(), ColorIds.danger));
        }
        setBackground(background);
    }
}
