package cache;

import android.content.Context;
import android.content.res.Configuration;

/**
 * App-wide display settings read by the screens.
 */
public final class ConfigCacheManager {
    /** True when the context's configuration is in night mode. */
    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private ConfigCacheManager() {
    }
}
