/*
 * Reads the display width in pixels from the system resources, which need no context.
 */
package com.chat.base.config;

import android.content.res.Resources;

/**
 * The display's size in pixels.
 */
public final class ScreenConfig {
    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private ScreenConfig() {
    }
}
