/*
 * Sets up the main process once at launch, in an order that matters. The shared context holder is
 * filled first, because the sign-in menu action and later calls read its context. Then the API
 * base URL and the IM SDK are set up, and the listeners are registered. Only after that, and only
 * when a token is stored, are the message connection, the periodic recovery job and the keep-alive
 * service started.
 */
package app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.chat.base.config.ApiBaseUrlHolder;
import com.chat.base.config.AppConfig;
import com.chat.uikit.TabActivity;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.manager.WKIMUtils;
import com.test.demo2.ForegroundMonitor;
import com.test.demo2.MessageConnectionCoordinator;
import com.test.demo2.MessageKeepAliveService;
import com.test.demo2.RecoveryJobScheduler;

import java.util.Collections;

import appcontext.AppContextHolder;
import events.EventBus;
import menus.LoginMenuEntry;

/**
 * The app's start: the context holder, the API base URL, the IM SDK, foreground tracking for the
 * connection coordinator, the tabs as what follows a sign-in, and the connection when a session
 * exists.
 */
public class VipChatApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // VoiceCallService's own process (:voice) runs only the call, without the app's start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && String.valueOf(getProcessName()).endsWith(":voice")) return;
        AppContextHolder holder = AppContextHolder.getInstance();
        holder.context = this;
        holder.packageName = getPackageName();
        holder.appId = "vipchat";
        // If the package lookup fails, version keeps the holder's default empty string instead of
        // stopping the start.
        try {
            holder.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ApiBaseUrlHolder.init(this);
        WKIMUtils.getInstance().ensureInitialized();
        // Each move of the app between foreground and background flips the coordinator's flag, so
        // it always has the current visibility.
        new ForegroundMonitor().register(this, new ForegroundMonitor.ForegroundListener() {
            @Override
            public void onForeground() {
                MessageConnectionCoordinator.setForeground(true);
            }

            @Override
            public void onBackground() {
                MessageConnectionCoordinator.setForeground(false);
            }
        });
        // The handler ignores its parameter and returns a single entry. That entry's action opens
        // the tabs with NEW_TASK, which is needed when starting from the application context
        // rather than an activity. CLEAR_TASK empties the existing task, so going back cannot
        // return to the sign-in screens.
        EventBus.getInstance().register("login_menus", param -> Collections.singletonList(new LoginMenuEntry(() ->
                holder.context.startActivity(new Intent(holder.context, TabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))));
        ChatActivity.registerEvents();
        // TextUtils.isEmpty treats a null or empty token alike, so in either case none of the
        // three connection steps run. Both starts pass "app_start" as their reason.
        if (!TextUtils.isEmpty(AppConfig.getInstance().getToken())) {
            MessageConnectionCoordinator.initialize(this, "app_start");
            RecoveryJobScheduler.schedulePeriodic(this);
            MessageKeepAliveService.KeepAliveController.startKeepAliveService(this, "app_start");
        }
    }
}
