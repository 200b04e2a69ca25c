/*
 * Posts every toast to the main looper, so showToast may be called from any thread. It shows the
 * toast with AppContextHolder's context, read when the post runs.
 */
package notifications;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import appcontext.AppContextHolder;

/**
 * Shows a short toast on the main thread, from any thread.
 */
public final class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void showToast(String msg) {
        mainHandler.post(() -> Toast.makeText(AppContextHolder.getInstance().context, msg, Toast.LENGTH_SHORT).show());
    }

    private ToastHelper() {
    }
}
