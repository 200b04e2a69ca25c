package click;

import android.os.SystemClock;
import android.view.View;

/**
 * Click handling that drops a second click arriving within 500 ms of the last one taken.
 */
public final class ViewClickHelper {
    private static final long INTERVAL_MS = 500L;
    private static long lastClickMs = -INTERVAL_MS;

    public static void handleClick(View view, View.OnClickListener listener) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickMs < INTERVAL_MS) return;
        lastClickMs = now;
        listener.onClick(view);
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(v -> handleClick(v, listener));
    }

    private ViewClickHelper() {
    }
}
