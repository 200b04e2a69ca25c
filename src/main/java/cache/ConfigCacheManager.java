package cache;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import notifications.DensityUtils;

/**
 * App-wide display settings read by the screens.
 */
public final class ConfigCacheManager {
    /** The app's accent colour: selected and marked items, highlighted text. */
    public static int themeColor = 0xFF2F7CF6;

    /** True when the context's configuration is in night mode. */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Gives the view the row background of the current mode, light by day and dark at night. */
    public static void applyTheme(View view) {
        view.setBackgroundColor(isDarkMode(view.getContext()) ? 0xFF2B2F36 : 0xFFFFFFFF);
    }

    /** A filled shape of the colour, with this corner radius and intrinsic size, all in dp. */
    public static GradientDrawable createRoundedBackground(int color, float radius, int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(DensityUtils.dpToPx(radius));
        drawable.setSize(DensityUtils.dpToPx(width), DensityUtils.dpToPx(height));
        return drawable;
    }

    private ConfigCacheManager() {
    }
}
