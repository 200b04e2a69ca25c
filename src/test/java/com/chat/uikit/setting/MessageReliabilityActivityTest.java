/*
 * Drives the message-reliability settings screen under Robolectric. It reads the status text
 * views, clicks each row and checks the intent or dialog the click produces, then signs in and
 * connects so the screen's periodic refresh can be observed. Each test gets its own activity,
 * built in a field initialiser, so it starts with no sign-in, no battery exemption and no
 * notification posted. The tap helper resets the click debounce before every click so that
 * consecutive taps in one test all register.
 */
package com.chat.uikit.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.chat.uikit.TabActivity;
import com.chat.uikit.UIKitConfig;
import com.lorvevan.wukongim.message.WKConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import click.ViewClickHelper;
import my.vipchat.app.R;
import notifications.NotificationHelper;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class MessageReliabilityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built through setup(), so the activity has passed create, start and resume before any status
     * is read; JUnit makes a new test instance per test, so no screen is shared between tests.
     */
    private final MessageReliabilityActivity screen = Robolectric.buildActivity(MessageReliabilityActivity.class).setup().get();

    private String status(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Robolectric restarts the clock each test while the click debounce keeps its last time. */
    private Intent tap(int id) {
        // With the last click time at -500, any current clock value is far enough past it for the
        // debounce to let the click through; without this, later taps in a test could be ignored.
        ReflectionHelpers.setStaticField(ViewClickHelper.class, "lastClickMs", -500L);
        screen.findViewById(id).performClick();
        // Consumes the next started activity intent, or gives null when the click opened a dialog
        // instead, as the manufacturer row does.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void statusesShowAndRowsOpenTheirSettings() throws Exception {
        // Initial state: notifications and battery exemption read as not enabled, the auto-start
        // and manufacturer rows show their tip strings, and the connection row reports unavailable
        // because nobody is signed in.
        assertEquals("未开启", status(R.id.notificationStatusTv));
        assertEquals("未开启", status(R.id.batteryStatusTv));
        assertEquals(app.getString(R.string.auto_start_tip), status(R.id.autoStartStatusTv));
        assertEquals(app.getString(R.string.manufacturer_tip), status(R.id.manufacturerStatusTv));
        assertEquals("暂不可用（未登录或无网络）", status(R.id.connectionStatusTv));

        Intent notificationSettings = tap(R.id.notificationLayout);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals(app.getPackageName(), notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent battery = tap(R.id.batteryLayout);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        // The auto-start target depends on the reported manufacturer, so it is set before the tap;
        // the started component's package is chosen for that manufacturer.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("com.miui.securitycenter", tap(R.id.autoStartLayout).getComponent().getPackageName());
        tap(R.id.manufacturerLayout);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The manufacturer row opens a dialog rather than an activity, and the dialog's message
        // begins with the manufacturer name.
        assertTrue(message.getText().toString().startsWith("Xiaomi 手机"));

        // Signed in and connected, exempt from battery optimization: the 5 s refresh shows it.
        TestHost.signIn("10001");
        UIKitConfig.getInstance().startConnection();
        // The connection is made on other threads, so the test polls until it reports healthy
        // before advancing the clock.
        await(() -> WKConnection.getInstance().isConnectionHealthy());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Advancing the main looper by 5 s runs the screen's refresh, which re-reads the exemption
        // and connection state into the text views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("已开启", status(R.id.batteryStatusTv));
        assertEquals("连接正常", status(R.id.connectionStatusTv));
        // Once exempt, the battery row stops requesting the exemption and opens the general
        // battery optimization settings instead.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, tap(R.id.batteryLayout).getAction());
    }

    @Test
    public void testNotificationIsPostedOnTheChannelTheScreenChecks() throws Exception {
        // This row posts a notification rather than starting an activity, so the returned intent
        // is not used.
        tap(R.id.testNotificationLayout);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(260809);
        assertEquals("vipchat_message_high_v1", posted.getChannelId());
        // The notification goes out on a channel that exists with high importance, and after the
        // next 5 s refresh the notification row reads enabled.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("vipchat_message_high_v1").getImportance());
        assertEquals("测试通知", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("收到这条通知，说明消息提醒工作正常", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, posted.priority);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification opens the tab activity through its content PendingIntent.
        assertEquals(TabActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("已开启", status(R.id.notificationStatusTv));

        // Cancelling by the same id removes it from the manager's posted set.
        NotificationHelper.INSTANCE.cancelNotification(app, 260809);
        assertNull(shadowOf(manager).getNotification(260809));
    }
}
