/*
 * Uses the system Resources' display metrics, so no Context is needed. dpToPx rounds to the
 * nearest whole pixel, while spToPx keeps the fraction.
 */
package notifications;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts dp and sp to pixels with the display's metrics.
 */
public final class DensityUtils {
    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    private DensityUtils() {
    }
}
