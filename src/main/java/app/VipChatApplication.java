package app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.chat.base.config.ApiBaseUrlHolder;

import appcontext.AppContextHolder;

/**
 * The app's start: the context holder and the API base URL.
 */
public class VipChatApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder holder = AppContextHolder.getInstance();
        holder.context = this;
        holder.packageName = getPackageName();
        holder.appId = "vipchat";
        try {
            holder.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ApiBaseUrlHolder.init(this);
    }
}
