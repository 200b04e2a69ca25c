/*
 * The attribute array and attribute indices of the FontSizeView styleable, for
 * obtainStyledAttributes and the TypedArray getters. Each index is that attribute's position
 * inside this array, so it only means something on a TypedArray obtained with FontSizeView.
 */
package res;

import my.vipchat.app.R;

/**
 * Styleable attribute array of FontSizeView and the index of each attribute in it.
 */
public final class StyleableResources {
    /**
     * Passing this array to obtainStyledAttributes gives a TypedArray whose entries follow the
     * indices below; recycle it after reading.
     */
    public static final int[] FontSizeView = R.styleable.FontSizeView;
    public static final int FontSizeView_defaultPosition = R.styleable.FontSizeView_defaultPosition;
    public static final int FontSizeView_largeTextSize = R.styleable.FontSizeView_largeTextSize;
    public static final int FontSizeView_lineColor = R.styleable.FontSizeView_lineColor;
    public static final int FontSizeView_mediumTextSize = R.styleable.FontSizeView_mediumTextSize;
    public static final int FontSizeView_padding = R.styleable.FontSizeView_padding;
    public static final int FontSizeView_smallTextSize = R.styleable.FontSizeView_smallTextSize;
    public static final int FontSizeView_stepCount = R.styleable.FontSizeView_stepCount;
    public static final int FontSizeView_strokeWidth = R.styleable.FontSizeView_strokeWidth;
    public static final int FontSizeView_textColor = R.styleable.FontSizeView_textColor;
    public static final int FontSizeView_thumbColor = R.styleable.FontSizeView_thumbColor;
}
