package appcontext;

import android.content.Context;

/**
 * Process-wide application context and app identity, set once by the Application.
 */
public final class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    public Context context;
    public String appId = "";
    public String version = "";
    public String packageName = "";

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    private AppContextHolder() {
    }
}
