/*
 * Colour resource ids taken from the app's R class, so other packages reference colours through
 * this class. The values are ids, not colours: resolve them with a Context, for example
 * ContextCompat.getColor(context, ColorIds.danger). Fields are kept in alphabetical order.
 */
package res;

import my.vipchat.app.R;

/**
 * Colour resource ids.
 */
public final class ColorIds {
    public static final int danger = R.color.danger;
    public static final int dayBackground = R.color.dayBackground;
    public static final int disabledText = R.color.disabledText;
    public static final int emptyText = R.color.emptyText;
    public static final int enabledText = R.color.enabledText;
    public static final int fontSizeTextColor = R.color.fontSizeTextColor;
    /**
     * hint_text and radio_tint keep the snake_case of their resource names, unlike their camelCase
     * neighbours.
     */
    public static final int hint_text = R.color.hint_text;
    public static final int pageBackground = R.color.pageBackground;
    public static final int primaryText = R.color.primaryText;
    public static final int radio_tint = R.color.radio_tint;
    public static final int rowBackground = R.color.rowBackground;
    public static final int secondaryText = R.color.secondaryText;
    public static final int selectedText = R.color.selectedText;
    public static final int sentBubble = R.color.sentBubble;
    public static final int textPrimary = R.color.textPrimary;
    public static final int textSecondary = R.color.textSecondary;
}
