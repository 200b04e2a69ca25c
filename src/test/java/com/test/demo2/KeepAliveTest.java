/*
 * Robolectric tests for keeping the IM connection alive. They cover the foreground keep-alive
 * service and its notification, boot and JobScheduler recovery, the restart back-off,
 * network-state listeners and the rate-limited diagnostics upload, all against the stub servers
 * from TestHost. Each test signs a stub user in, starts services from the intents the app itself
 * issued, and waits with TestHost.await, which runs the main looper's due posts between checks.
 * The @Before step clears static state through reflection, because the coordinator, the keep-alive
 * service and the foreground monitor keep it in static fields.
 */
package com.test.demo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import com.chat.base.config.ApiBaseUrlHolder;
import com.test.demo2.MessageConnectionCoordinator.ConnectionState;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.net.ConnectionEventLog;
import kotlin.Unit;
import stub.RestServer;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is a static member of the service, so it is shared across every test in the
     * run.
     */
    private final MessageKeepAliveService.KeepAliveController controller = MessageKeepAliveService.KeepAliveController;
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private StubServers servers;

    /**
     * Robolectric keeps static state between tests but drops their pending posts, callbacks and
     * receivers: what earlier tests left in the coordinator, the restart policy, the service
     * registration and the foreground tracker is cleared, as in a new process.
     */
    @Before
    public void newProcess() throws Exception {
        // Besides returning the shared servers, this points api_base_url back at the REST stub,
        // which undoes the http override made by the diagnostics test.
        servers = TestHost.servers();
        ((AtomicBoolean) ReflectionHelpers.getStaticField(MessageConnectionCoordinator.class, "refreshPending")).set(false);
        ReflectionHelpers.setStaticField(MessageConnectionCoordinator.class, "networkCallbackRegistered", false);
        ReflectionHelpers.setStaticField(MessageConnectionCoordinator.class, "connectionListenerRegistered", false);
        // Both reset and clearRegistration are called, so neither a back-off nor a registration
        // from an earlier test is carried over.
        RequestGate policy = ReflectionHelpers.getStaticField(MessageKeepAliveService.class, "restartPolicy");
        policy.reset();
        policy.clearRegistration();
        ReflectionHelpers.setStaticField(MessageKeepAliveService.class, "instance", null);
        ActivityTracker tracker = ReflectionHelpers.getStaticField(ForegroundMonitor.class, "tracker");
        ((Set<?>) ReflectionHelpers.getField(tracker, "startedActivities")).clear();
    }

    private String notificationText() {
        // 260806 is the id of the service's foreground notification, as asserted in the first
        // test; the method returns null when nothing is posted under that id.
        Notification notification = shadowOf(notifications).getNotification(260806);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void appStartWithSessionRunsTheServiceWhoseNotificationFollowsTheConnection() throws Exception {
        String token = TestHost.signIn("10001");
        // With a session saved, app start asks for the keep-alive service with reason "app_start"
        // and schedules job 260807, the periodic recovery job.
        app.onCreate();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessageKeepAliveService.class.getName(), start.getComponent().getClassName());
        assertEquals("app_start", start.getStringExtra("recovery_reason"));
        assertNotNull(jobs.getPendingJob(260807));

        // The service is built from the very intent the app issued, so it receives the same
        // recovery_reason extra.
        MessageKeepAliveService service = Robolectric.buildService(MessageKeepAliveService.class, start).create().startCommand(0, 1).get();
        assertTrue(controller.isRunning());
        assertEquals(260806, shadowOf(service).getLastForegroundNotificationId());
        await(() -> "消息连接正常".equals(notificationText()));
        // Dismissing the notification sends its delete intent to the receiver, which restores it.
        Notification shown = shadowOf(notifications).getNotification(260806);
        notifications.cancel(260806);
        // Robolectric does not fire the delete intent on cancel, so it is sent by hand as the
        // system would.
        shown.deleteIntent.send();
        await(() -> "消息连接正常".equals(notificationText()));
        // The session is revoked: the IM server kicks it and the notification says so.
        servers.state.revoke(token);
        await(() -> "登录已失效，请重新登录".equals(notificationText()));
    }

    @Test
    public void receiverStartsRecoveryOnBootOnlyWithASession() throws Exception {
        // The periodic job is scheduled first; a boot broadcast without a session leaves it
        // cancelled and starts no service.
        RecoveryJobScheduler.schedulePeriodic(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(jobs.getPendingJob(260807));

        TestHost.signIn("10002");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The intent carries "boot_completed", while the controller records the shorter reason
        // "boot".
        assertEquals("boot_completed", shadowOf(app).getNextStartedService().getStringExtra("recovery_reason"));
        assertEquals("boot", controller.getStartReason());
        assertNotNull(jobs.getPendingJob(260807));
    }

    @Test
    public void recoveryJobFinishesOnceTheConnectionIsHealthyAndTheServiceIsUp() throws Exception {
        TestHost.signIn("10001");
        // The connection is made healthy first, so the recovery job finds nothing left to repair
        // once the service is up.
        MessageConnectionCoordinator.initialize(app, "login");
        await(MessageConnectionCoordinator::isConnectedAuthenticated);
        // The service is gone, so a recovery job is scheduled; JobScheduler starts it.
        RecoveryJobScheduler.scheduleImmediate(app, "service_destroyed", 0L);
        JobInfo job = jobs.getPendingJob(260808);
        MessageRecoveryJobService jobService = Robolectric.buildService(MessageRecoveryJobService.class).create().get();
        // JobParameters is built directly from the pending job's id and extras; true means the job
        // keeps working after onStartJob returns.
        assertTrue(jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));

        Intent start = shadowOf(app).getNextStartedService();
        // The job adds a "job_" prefix to the reason it was scheduled with.
        assertEquals("job_service_destroyed", start.getStringExtra("recovery_reason"));
        Robolectric.buildService(MessageKeepAliveService.class, start).create().startCommand(0, 1);
        // The clock is moved forward 35 s before waiting, and the job must then finish without
        // asking to be rescheduled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(35));
        await(() -> shadowOf(jobService).getIsJobFinished());
        assertFalse(shadowOf(jobService).getIsRescheduleNeeded());
    }

    @Test
    public void restartPolicyBacksOffAfterAFailedStartAndRefusesWhileRestricted() throws Exception {
        TestHost.signIn("10001");
        assertTrue(controller.startKeepAliveService(app, "login"));
        // A request still in flight is not repeated.
        assertFalse(controller.startKeepAliveService(app, "login"));
        // The service fails to go foreground: a plain failure waits 5 s.
        startServiceFailing(new IllegalStateException("start failed"));
        // A plain failure sets a 5,000 ms delay, and requests are refused until that time has
        // passed.
        assertEquals(5_000L, controller.getRetryDelayMs());
        assertFalse(controller.startKeepAliveService(app, "login"));
        // Moving the clock by exactly the 5 s delay makes the next request allowed again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertTrue(controller.startKeepAliveService(app, "login"));
        // A SecurityException marks the start restricted: 15 minutes.
        startServiceFailing(new SecurityException("not allowed"));
        assertTrue(controller.isBackedOff());
        assertEquals(900_000L, controller.getRetryDelayMs());
        assertFalse(controller.startKeepAliveService(app, "login"));
    }

    @Test
    public void networkLossAndReturnReachTheListeners() throws Exception {
        TestHost.signIn("10001");
        // The list is copy-on-write because the listener may be called from a thread other than
        // the test's.
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        MessageConnectionCoordinator.INSTANCE.addListener("test", state -> {
            states.add(state);
            // The listener is a Kotlin function type, so it has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        MessageConnectionCoordinator.initialize(app, "app_start");
        await(() -> states.contains(ConnectionState.CONNECTED));

        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        Network lost = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        network.setDefaultNetworkActive(false);
        // The shadow does not call network callbacks on its own; each registered callback is
        // called by hand with the network that was active.
        network.getNetworkCallbacks().forEach(callback -> callback.onLost(lost));
        // Only the latest state counts, since states in between may be reported on the way to
        // NO_NETWORK.
        await(() -> states.get(states.size() - 1) == ConnectionState.NO_NETWORK);

        network.setDefaultNetworkActive(true);
        network.getNetworkCallbacks().forEach(callback -> callback.onAvailable(lost));
        await(() -> states.get(states.size() - 1) == ConnectionState.CONNECTED);
        // The coordinator is a singleton, so the listener is removed to keep it from receiving
        // events in later tests.
        MessageConnectionCoordinator.INSTANCE.removeListener("test");
    }

    private long reports() {
        // Counts the diagnostics POSTs that the REST stub recorded across the whole run.
        return servers.rest.received.stream().filter(request -> request.path.equals("user/connection-diagnostics")).count();
    }

    private void send() {
        DiagnosticsReporter.INSTANCE.sendDiagnostics(DiagnosticsSnapshot.INSTANCE.appendRuntime(RuntimeEnvironment.getApplication(), new JSONObject()));
    }

    @Test
    public void sentAtMostOnceAMinuteOverHttpsWithASessionAndAcknowledgedEventsLeaveTheLog() throws Exception {
        // Past any send that an earlier test's health check made.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        long before = reports();
        // Without a session, and over plain http, nothing is sent.
        send();
        TestHost.signIn("10001");
        // A plain-http base URL is set, so the send here is expected to be dropped; init then
        // restores the https URL from the saved preference.
        ApiBaseUrlHolder.baseUrl = servers.rest.baseUrl().replace("https://", "http://");
        send();
        ApiBaseUrlHolder.init(RuntimeEnvironment.getApplication());

        ConnectionEventLog.recordEvent("service", "created", 0L);
        send();
        // Pending events for the uid empty out only after the server acknowledges the report that
        // carried them.
        await(() -> ConnectionEventLog.getPendingEvents("10001").length() == 0);
        // Of the three sends, only the signed-in one over https reached the stub.
        assertEquals(before + 1, reports());
        RestServer.Request report = servers.rest.received.get(servers.rest.received.size() - 1);
        assertEquals("10001", report.uid);
        assertEquals("created", report.json().getJSONArray("events").getJSONObject(0).getString("code"));
        assertTrue(report.json().getJSONObject("runtime").containsKey("service_registered"));

        // Within the minute a further send is dropped; after it, one goes out.
        Thread.sleep(200);
        // 59 s after the last report is still inside the minute, so this send is dropped; one more
        // second reaches 60 s and the next send goes out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        send();
        Thread.sleep(500);
        assertEquals(before + 1, reports());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send();
        await(() -> reports() == before + 2);
    }

    private void startServiceFailing(RuntimeException error) {
        // The service is built from the app's latest start intent, the one made by the request
        // just accepted.
        ServiceController<MessageKeepAliveService> service = Robolectric.buildService(MessageKeepAliveService.class, shadowOf(app).getNextStartedService());
        // startForeground throws the given error, so creating the service fails and the controller
        // reports it not running.
        shadowOf(service.get()).setThrowInStartForeground(error);
        service.create();
        assertFalse(controller.isRunning());
    }
}
