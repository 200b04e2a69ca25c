package com.lorvevan.wukongim.message;

import android.net.Network;
import android.os.SystemClock;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.interfaces.IGetSocketAddress;
import com.lorvevan.wukongim.message.timer.HeartbeatManager;
import com.lorvevan.wukongim.message.timer.TimerManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import app.net.ConnectionEventLog;

/**
 * The client of the IM server: one TCP socket carrying one JSON object per line. Every connect
 * attempt gets the next generation before any status of it is reported; the attempt owns its
 * socket until the server accepts the session, then this class does. State changes run under this
 * object's lock; the getters read volatile fields without it.
 * <p>
 * Frames sent: connect (uid, token, last_message_id), ping, send. Frames received: connack (code
 * 0 accepts), pong, sendack, recv, kick.
 */
public class WKConnection {
    /**
     * Told when the SDK resets the connection (reason starts with one of the coordinator's
     * tokens, generation is the one that was reset) and when health may have changed.
     */
    public interface RecoveryObserver {
        void onRecovery(String reason, long generation);

        void onHealthChanged();
    }

    /**
     * Three heartbeat intervals without a response.
     */
    private static final long STALE_MS = 45_000;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int AUTH_TIMEOUT_MS = 10_000;
    private static final long MAX_BACKOFF_MS = 30_000;

    private static final WKConnection INSTANCE = new WKConnection();

    private final HeartbeatManager heartbeatManager = new HeartbeatManager();
    private volatile long connectionGeneration;
    private ConnectionAttempt attempt;
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile RecoveryObserver recoveryObserver;
    private volatile int retryAttempt;
    private volatile long lastMessageID;
    private volatile long lastResponseElapsed;
    private volatile long lastHeartbeatResponseTime;
    private volatile long lastHeartbeatTickMS;
    private volatile long lastHeartbeatWriteMS;
    private volatile String attemptStage = "";
    private volatile String attemptError = "";
    private volatile long attemptStartedMS;
    private volatile long attemptEndedMS;

    public static WKConnection getInstance() {
        return INSTANCE;
    }

    /**
     * Starts connecting with this session unless the same session is already connected or
     * connecting; a retry waiting for its backoff starts at once. A new session starts the retry
     * count over, and a different uid the missed-message cursor.
     */
    public synchronized void connect(String uid, String token) {
        WKIMApplication app = WKIMApplication.getInstance();
        boolean sameSession = app.isCanConnect && uid.equals(app.uid) && token.equals(app.token);
        if (sameSession && (socket != null || (attempt != null && attempt.active()))) return;
        if (!uid.equals(app.uid)) lastMessageID = 0;
        if (!sameSession) retryAttempt = 0;
        app.uid = uid;
        app.token = token;
        app.isCanConnect = true;
        startAttempt();
    }

    /**
     * A forced check (the network switched) resets the connection. Otherwise a stale connection
     * is reset and a missing one is started at once instead of waiting for the backoff; a healthy
     * one or an attempt under way is left alone.
     */
    public synchronized void requestConnectionCheck(String reason, boolean force) {
        if (!WKIMApplication.getInstance().isCanConnect) return;
        if (force) {
            recover(connectionGeneration, "network_switched: " + reason);
        } else if (socket != null) {
            if (isHeartbeatStale()) recover(connectionGeneration, "heartbeat_stale: " + reason);
        } else if (attempt == null || !attempt.active()) {
            recover(connectionGeneration, (reason.contains("network") ? "network_restored: " : "socket_unavailable: ") + reason);
        }
    }

    /**
     * Run by HeartbeatManager every 15 seconds while authenticated: resets a stale connection,
     * else writes a ping.
     */
    public void heartbeatTick(long generation) {
        lastHeartbeatTickMS = System.currentTimeMillis();
        Writer out = writer;
        if (generation != connectionGeneration || out == null) return;
        if (isHeartbeatStale()) {
            recover(generation, "heartbeat_stale");
            return;
        }
        try {
            write(out, new JSONObject().put("t", "ping"));
            lastHeartbeatWriteMS = System.currentTimeMillis();
        } catch (IOException | JSONException e) {
            recover(generation, "heartbeat_write_failed: " + e.getMessage());
        }
    }

    /**
     * Writes a frame on the authenticated connection; false when there is none or it fails.
     */
    public boolean send(JSONObject frame) {
        Writer out = writer;
        if (out == null) return false;
        try {
            write(out, frame);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void setRecoveryObserver(RecoveryObserver observer) {
        recoveryObserver = observer;
    }

    public boolean hasAuthenticatedConnection() {
        return socket != null;
    }

    public boolean isHeartbeatStale() {
        return socket != null && SystemClock.elapsedRealtime() - lastResponseElapsed > STALE_MS;
    }

    public boolean isConnectionHealthy() {
        return hasAuthenticatedConnection() && !isHeartbeatStale();
    }

    public long getConnectionGeneration() {
        return connectionGeneration;
    }

    /**
     * Failed attempts since the last authenticated one; the next retry waits 1 s doubled per
     * failure, at most 30 s.
     */
    public int getRetryAttempt() {
        return retryAttempt;
    }

    /**
     * Seconds since the epoch of the server's last answer (connack or pong).
     */
    public long getLastHeartbeatResponseTime() {
        return lastHeartbeatResponseTime;
    }

    public long getLastHeartbeatTickMS() {
        return lastHeartbeatTickMS;
    }

    public long getLastHeartbeatWriteMS() {
        return lastHeartbeatWriteMS;
    }

    /**
     * The latest attempt: its generation, the stage it reached (network, address, socket, auth,
     * authenticated, failed, ended), its last error and its start and end in epoch ms.
     */
    public JSONObject getAttemptDiagnostics() {
        JSONObject diagnostics = new JSONObject();
        try {
            diagnostics.put("generation", connectionGeneration).put("stage", attemptStage).put("error", attemptError)
                    .put("started_ms", attemptStartedMS).put("ended_ms", attemptEndedMS);
        } catch (JSONException ignored) {
        }
        return diagnostics;
    }

    private void startAttempt() {
        dropConnection();
        ConnectionAttempt next = new ConnectionAttempt(++connectionGeneration);
        attempt = next;
        attemptStage = "network";
        attemptError = "";
        attemptStartedMS = System.currentTimeMillis();
        attemptEndedMS = 0;
        Thread thread = new Thread(() -> run(next), "WKConnection-" + next.generation);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Cancels the attempt (closing the socket it still owns), closes the authenticated socket and
     * stops the heartbeat and any scheduled retry.
     */
    private void dropConnection() {
        TimerManager.getInstance().removeTask("reconnect");
        TimerManager.getInstance().removeTask("heartbeat");
        if (attempt != null) attempt.cancel();
        Socket current = socket;
        socket = null;
        writer = null;
        if (current != null) closeQuietly(current);
    }

    /**
     * One attempt, on its own thread, which stays on as the reader once authenticated.
     */
    private void run(ConnectionAttempt attempt) {
        WKIMApplication app = WKIMApplication.getInstance();
        String uid = app.uid;
        String token = app.token;
        String host;
        int port;
        InetAddress[] addresses;
        Network network = ConnectionDns.network();
        if (network == null) {
            fail(attempt, 5, "no_network");
            return;
        }
        try {
            attemptStage = "address";
            IGetSocketAddress provider = WKIM.getInstance().getConnectionManager().getSocketAddressProvider();
            if (provider == null) throw new IOException("no address provider");
            String address = provider.getSocketAddress();
            int colon = address.lastIndexOf(':');
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
            addresses = ConnectionDns.resolve(host, network, attempt);
        } catch (InterruptedException cancelled) {
            return;
        } catch (Exception e) {
            fail(attempt, 0, "address_failed: " + e.getMessage());
            return;
        }
        try {
            attemptStage = "socket";
            Socket s = new Socket();
            attempt.own(() -> closeQuietly(s));
            network.bindSocket(s);
            s.connect(new InetSocketAddress(addresses[0], port), CONNECT_TIMEOUT_MS);
            ConnectionDns.requireNetwork(network);
            s.setSoTimeout(AUTH_TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            attemptStage = "auth";
            write(out, new JSONObject().put("t", "connect").put("uid", uid).put("token", token).put("last_message_id", lastMessageID));
            String line = in.readLine();
            if (line == null) throw new EOFException("closed before connack");
            if (new JSONObject(line).optInt("code", -1) != 0) {
                sessionEnded(attempt.generation, "auth_rejected");
                return;
            }
            s.setSoTimeout(0);
            if (!authenticated(attempt, s, out)) return;
            while ((line = in.readLine()) != null) onFrame(attempt.generation, new JSONObject(line));
            throw new EOFException("closed by server");
        } catch (Exception e) {
            String reason = (e instanceof SocketTimeoutException ? "connecting_timeout: " : "socket_failed: ") + e.getMessage();
            if (attempt.succeeded()) lost(attempt.generation, reason);
            else fail(attempt, 0, reason);
        }
    }

    private synchronized boolean authenticated(ConnectionAttempt attempt, Socket s, Writer out) {
        // False when a cancel came first; its cleanup has closed the socket.
        if (!attempt.authenticate()) return false;
        socket = s;
        writer = out;
        retryAttempt = 0;
        markResponse();
        attemptStage = "authenticated";
        attemptEndedMS = System.currentTimeMillis();
        WKIM.getInstance().getConnectionManager().setConnectionStatus(1, "connected");
        heartbeatManager.startHeartbeat();
        healthChanged();
        return true;
    }

    private void onFrame(long generation, JSONObject frame) {
        if (generation != connectionGeneration) return;
        switch (frame.optString("t")) {
            case "pong":
                markResponse();
                break;
            case "recv":
                lastMessageID = Math.max(lastMessageID, frame.optLong("message_id"));
                WKIM.getInstance().getMsgManager().onReceived(frame);
                break;
            case "sendack":
                WKIM.getInstance().getMsgManager().onSendAck(frame);
                break;
            case "kick":
                sessionEnded(generation, "server_kicked");
                break;
        }
    }

    /**
     * An attempt failed before authentication; ignored when it was cancelled.
     */
    private synchronized void fail(ConnectionAttempt attempt, int status, String reason) {
        if (!attempt.active()) return;
        attempt.cancel();
        attemptStage = "failed";
        attemptError = reason;
        attemptEndedMS = System.currentTimeMillis();
        WKIM.getInstance().getConnectionManager().setConnectionStatus(status, reason);
        if (status != 5) recovery(reason, attempt.generation);
        scheduleReconnect();
    }

    /**
     * The authenticated connection broke; ignored when it was dropped on purpose.
     */
    private synchronized void lost(long generation, String reason) {
        if (generation != connectionGeneration || socket == null) return;
        dropConnection();
        attemptError = reason;
        WKIM.getInstance().getConnectionManager().setConnectionStatus(0, reason);
        recovery(reason, generation);
        healthChanged();
        scheduleReconnect();
    }

    /**
     * Resets the connection of this generation and starts a new attempt at once.
     */
    private synchronized void recover(long generation, String reason) {
        if (generation != connectionGeneration || !WKIMApplication.getInstance().isCanConnect) return;
        boolean authenticated = socket != null;
        dropConnection();
        WKIM.getInstance().getConnectionManager().setConnectionStatus(0, reason);
        recovery(reason, generation);
        if (authenticated) healthChanged();
        startAttempt();
    }

    /**
     * The server refused or revoked the session: no retry until connect is called again.
     */
    private synchronized void sessionEnded(long generation, String code) {
        if (generation != connectionGeneration) return;
        boolean authenticated = socket != null;
        dropConnection();
        WKIMApplication.getInstance().isCanConnect = false;
        attemptStage = "ended";
        attemptError = code;
        attemptEndedMS = System.currentTimeMillis();
        ConnectionEventLog.recordEvent("session", code, generation);
        WKIM.getInstance().getConnectionManager().setConnectionStatus(2, code);
        if (authenticated) healthChanged();
    }

    private void scheduleReconnect() {
        retryAttempt++;
        long delay = Math.min(MAX_BACKOFF_MS, 1000L << Math.min(retryAttempt - 1, 5));
        long generation = connectionGeneration;
        TimerManager.getInstance().addTask("reconnect", () -> reconnect(generation), delay, 0);
    }

    private synchronized void reconnect(long generation) {
        if (generation == connectionGeneration && socket == null && WKIMApplication.getInstance().isCanConnect) startAttempt();
    }

    private void markResponse() {
        lastResponseElapsed = SystemClock.elapsedRealtime();
        lastHeartbeatResponseTime = System.currentTimeMillis() / 1000;
    }

    private void recovery(String reason, long generation) {
        RecoveryObserver observer = recoveryObserver;
        if (observer != null) observer.onRecovery(reason, generation);
    }

    private void healthChanged() {
        RecoveryObserver observer = recoveryObserver;
        if (observer != null) observer.onHealthChanged();
    }

    private static void write(Writer out, JSONObject frame) throws IOException {
        synchronized (out) {
            out.write(frame.toString());
            out.write('\n');
            out.flush();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
