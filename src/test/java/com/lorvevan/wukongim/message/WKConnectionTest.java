/*
 * Tests the IM connection's lifecycle against stub servers: authentication, heartbeats that keep
 * it healthy, recovery after the server stops, and the session ending when its token is revoked.
 * Before each test a user signs in, listeners record every status change as "status reason" and
 * every recovery as "reason @generation", and setup waits for the connected status. The tests mix
 * Robolectric's shadow clock, advanced by hand, with real sleeps and polling, because the socket
 * runs on real threads.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.*;

import com.chat.uikit.UIKitConfig;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.message.timer.TimerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.net.ConnectionEventLog;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class WKConnectionTest {
    /**
     * Both lists are written from connection threads and read by the test thread, hence
     * copy-on-write lists.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<String> recoveries = new CopyOnWriteArrayList<>();
    private final WKConnection connection = WKConnection.getInstance();
    private StubServers servers;
    private String token;

    @Before
    public void connect() throws Exception {
        servers = TestHost.servers();
        token = TestHost.signIn("10001");
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("test", (status, reason) -> statuses.add(status + " " + reason));
        // Only recoveries are recorded; health changes are ignored.
        connection.setRecoveryObserver(new WKConnection.RecoveryObserver() {
            @Override
            public void onRecovery(String reason, long generation) {
                recoveries.add(reason + " @" + generation);
            }

            @Override
            public void onHealthChanged() {
            }
        });
        UIKitConfig.getInstance().startConnection();
        // Status 1 with reason connected must arrive before any test body runs, so each test
        // starts from an authenticated connection.
        awaitStatus("1 connected");
    }

    @Test
    public void sessionAuthenticatesAndHeartbeatsKeepItHealthy() throws Exception {
        // Captured first so that later checks can tell whether a reconnect started a new
        // generation.
        long generation = connection.getConnectionGeneration();
        assertTrue(connection.hasAuthenticatedConnection());
        assertEquals("authenticated", connection.getAttemptDiagnostics().getString("stage"));
        assertEquals(0, connection.getRetryAttempt());
        // A heartbeat 40 s in gets its answer, so 80 s in, past the 45 s limit, it is not stale.
        // The answer time counts whole wall-clock seconds: one passes, so the pong's answer is seen.
        long answered = connection.getLastHeartbeatResponseTime();
        Thread.sleep(1000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        // The tick is called directly with the current generation instead of waiting for the
        // heartbeat timer.
        connection.heartbeatTick(generation);
        TestHost.await(() -> connection.getLastHeartbeatResponseTime() > answered);
        // The second 40 s puts the clock 80 s in; the connection stays fresh because staleness is
        // measured from the last answered heartbeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        TestHost.await(() -> !connection.isHeartbeatStale());
        assertTrue(connection.isConnectionHealthy());
        assertTrue(connection.getLastHeartbeatWriteMS() > 0);
        // No reconnect happened: the generation is unchanged and no recovery was reported.
        assertEquals(generation, connection.getConnectionGeneration());
        assertTrue(recoveries.isEmpty());
    }

    @Test
    public void stoppedServerMakesItStaleAndItRecoversWhenBack() throws Exception {
        long generation = connection.getConnectionGeneration();
        servers.im.stop();
        try {
            Thread.sleep(200);
            // The clock jumps 46 s, one second past the 45 s heartbeat limit, while the stopped
            // server sends no answers.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(46));
            assertTrue(connection.isHeartbeatStale());
            assertFalse(connection.isConnectionHealthy());
            // A tick on a stale connection starts recovery: it records heartbeat_stale with the
            // old generation, reports status 0 and stops the heartbeat task.
            connection.heartbeatTick(generation);
            assertEquals("heartbeat_stale @" + generation, recoveries.get(0));
            assertTrue(statuses.contains("0 heartbeat_stale"));
            assertFalse(TimerManager.getInstance().isTaskRunning("heartbeat"));
            // The port is closed now, so the new attempt fails and the next waits.
            TestHost.await(() -> connection.getRetryAttempt() > 0);
            assertTrue(connection.getConnectionGeneration() > generation);
            assertTrue(recoveries.get(1).startsWith("socket_failed"));
        } finally {
            // finally clears the old statuses and restarts the server even if an assertion failed,
            // so the await below can only match the reconnect.
            statuses.clear();
            servers.im.start();
        }
        awaitStatus("1 connected");
        assertTrue(connection.isConnectionHealthy());
        // A successful reconnect resets the retry counter to 0.
        assertEquals(0, connection.getRetryAttempt());
    }

    @Test
    public void revokedTokenEndsTheSession() throws Exception {
        long generation = connection.getConnectionGeneration();
        servers.state.revoke(token);
        // Revoking the token while connected makes the server kick the client, reported as status
        // 2.
        awaitStatus("2 server_kicked");
        assertFalse(connection.hasAuthenticatedConnection());
        // With isCanConnect false and both timer tasks stopped, nothing schedules a reconnect.
        assertFalse(WKIMApplication.getInstance().isCanConnect);
        assertFalse(TimerManager.getInstance().isTaskRunning("heartbeat"));
        assertFalse(TimerManager.getInstance().isTaskRunning("reconnect"));
        // Checks no longer reconnect an ended session.
        connection.requestConnectionCheck("app_foreground", false);
        assertEquals(generation, connection.getConnectionGeneration());
        // The kick is also queued in the pending connection event log for this uid.
        assertTrue(ConnectionEventLog.getPendingEvents("10001").toString().contains("\"server_kicked\""));
    }

    @Test
    public void aTokenRevokedBeforeConnectingIsRejectedAndEndsTheSession() throws Exception {
        // A token revoked before startConnection is refused at authentication with status 2 and
        // auth_rejected, and no reconnect task is left running.
        String revoked = TestHost.signIn("10002");
        servers.state.revoke(revoked);
        UIKitConfig.getInstance().startConnection();
        awaitStatus("2 auth_rejected");
        assertFalse(connection.hasAuthenticatedConnection());
        assertFalse(WKIMApplication.getInstance().isCanConnect);
        assertFalse(TimerManager.getInstance().isTaskRunning("reconnect"));
    }

    private void awaitStatus(String status) throws InterruptedException {
        // Polls until the exact "status reason" string has been recorded.
        TestHost.await(() -> statuses.contains(status));
    }
}
