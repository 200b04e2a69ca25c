/*
 * Shows whether notifications, battery-optimization exemption and the message connection are in a
 * usable state, and opens the matching system settings pages when their rows are tapped.
 * refreshStatus rewrites every status row; it runs from initView, from each onResume, and then
 * every 5000 ms through a runnable that reposts itself on the main handler until onPause removes
 * it. Each settings action starts an Intent inside a try block and falls back to the app details
 * page if the target activity cannot be started.
 */
package com.chat.uikit.setting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.AppConfig;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.message.WKConnection;

import app.view.binding.MessageReliabilityBinding;

import click.ViewClickHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import notifications.NotificationHelper;

import res.ResString;

public class MessageReliabilityActivity extends WKBaseActivity<MessageReliabilityBinding> {
    /**
     * Bound to the main looper so the repeating refresh runs on the UI thread and may touch the
     * bound views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each refresh, which makes an open-ended 5000 ms loop; only
     * removeCallbacks in onPause or onResume stops it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            mainHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected MessageReliabilityBinding getViewBinding() {
        return MessageReliabilityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(ResString.message_reliability);
    }

    @Override
    protected void initPresenter() {

    }

    @Override
    protected void initView() {
        refreshStatus();
    }

    @Override
    protected void initListener() {
        ViewClickHelper.setClickListener(wkVBinding.notificationLayout, v -> openNotificationSettings());
        ViewClickHelper.setClickListener(wkVBinding.batteryLayout, v -> requestIgnoreBatteryOptimization());
        ViewClickHelper.setClickListener(wkVBinding.autoStartLayout, v -> openAutoStartSettings());
        ViewClickHelper.setClickListener(wkVBinding.manufacturerLayout, v -> showManufacturerTip());
        ViewClickHelper.setClickListener(wkVBinding.testNotificationLayout, v -> NotificationHelper.INSTANCE.showTestNotification(MessageReliabilityActivity.this,260809,
                getString(ResString.test_notification_title),
                getString(ResString.test_notification_content)
        ));

    }
    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
        // Removing before posting keeps at most one pending copy, so resuming several times does
        // not stack parallel refresh loops.
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, 5000);
    }

    @Override
    protected void onPause() {
        // Stops the loop so status rows are not re-queried while the screen is not in the
        // foreground.
        mainHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    private void refreshStatus() {
        wkVBinding.notificationStatusTv.setText(isNotificationEnabled() ? ResString.status_enabled : ResString.status_disabled);
        wkVBinding.batteryStatusTv.setText(isIgnoringBatteryOptimizations() ? ResString.status_enabled : ResString.status_disabled);
        // The auto-start and manufacturer rows have no queried state and always show fixed tip
        // text.
        wkVBinding.autoStartStatusTv.setText(ResString.auto_start_tip);
        wkVBinding.manufacturerStatusTv.setText(ResString.manufacturer_tip);
        wkVBinding.connectionStatusTv.setText(getServiceStatusText());
    }

    /**
     * On Android O and later both the app-level switch and this specific channel must allow
     * notifications; a channel that does not exist yet counts as disabled. Below O only the
     * app-level switch is checked.
     */
    private boolean isNotificationEnabled() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel channel = notificationManager.getNotificationChannel("vipchat_message_high_v1");
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        // A missing PowerManager is treated as not exempt, so the row shows disabled.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Returns a string resource id, not text. The connection reads as unavailable if there is no
     * token, connecting is not allowed, or there is no network; only when all three pass is the
     * connection's own health check consulted.
     */
    private int getServiceStatusText() {
        if (TextUtils.isEmpty(AppConfig.getInstance().getToken()) ||
                !WKIMApplication.getInstance().isCanConnect ||
                !WKIMApplication.getInstance().isNetworkConnected()) {
            return ResString.connection_unavailable;
        }
        return WKConnection.getInstance().isConnectionHealthy() ? ResString.connection_healthy : ResString.connection_unhealthy;
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            openAppSettings();
        }
    }

    private void requestIgnoreBatteryOptimization() {
        try {
            // An exempt app is sent to the general exemption list, since the per-app request has
            // nothing left to ask; otherwise the request is made for this package through a
            // package: URI.
            if (isIgnoringBatteryOptimizations()) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } else {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (RuntimeException e) {
            openAppSettings();
        }
    }

    // Tries the manufacturer's auto start pages in turn, falling back to the app details page
    private void openAutoStartSettings() {
        // Lower-cased with the root locale so the substring checks do not depend on the device
        // language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        // Candidates are tried in list order and the first that starts wins; for a maker not
        // matched below the list stays empty, the loop is skipped, and the app details page opens.
        List<String> componentNames = new ArrayList<>();
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            componentNames.add("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity");
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            componentNames.add("com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            componentNames.add("com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity");
        } else if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme")) {
            componentNames.add("com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity");
            componentNames.add("com.oplus.safecenter/com.oplus.safecenter.startupapp.StartupAppListActivity");
        } else if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            componentNames.add("com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            componentNames.add("com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        } else if (manufacturer.contains("samsung")) {
            componentNames.add("com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity");
            componentNames.add("com.samsung.android.sm_cn/com.samsung.android.sm.ui.battery.BatteryActivity");
        }
        for (String componentName : componentNames) {
            // Each entry is a "package/class" string; an entry that cannot be parsed gives null
            // and is skipped.
            ComponentName component = ComponentName.unflattenFromString(componentName);
            if (component == null) {
                continue;
            }
            try {
                startActivity(new Intent().setComponent(component));
                return;
            } catch (RuntimeException e) {
                // page not available on this device, try the next one
            }
        }
        openAppSettings();
    }

    private void showManufacturerTip() {
        String brand = Build.MANUFACTURER;
        // An empty manufacturer string is replaced by a localized "unknown" label before being
        // formatted into the dialog message.
        if (TextUtils.isEmpty(brand)) {
            brand = getString(ResString.unknown_manufacturer);
        }
        new AlertDialog.Builder(this)
                .setTitle(ResString.manufacturer_guide_title)
                .setMessage(getString(ResString.manufacturer_guide_message, brand))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Common fallback for the settings actions above; this call has no fallback of its own.
     */
    private void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }
}
