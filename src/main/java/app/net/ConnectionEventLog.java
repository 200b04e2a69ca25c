/*
 * Keeps a per-user queue of connection, service, recovery and session events as one JSON array
 * string in SharedPreferences, so they can be read later and removed once acknowledged. Both
 * recording methods funnel into appendEvent, which drops unknown kind/code pairs, prunes old
 * entries, stamps each event with the current uid and a random id, and keeps the newest 128.
 * getPendingEvents hands out up to 32 of a user's events, and removeAcknowledged deletes the ones
 * whose ids come back. The public read and write methods synchronize on the class, so each
 * read-modify-write of the stored string finishes before the next one starts.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.chat.base.config.AppConfig;

import appcontext.AppContextHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConnectionEventLog {
    /**
     * Timestamps the event with the wall clock now and records exit reason 0.
     */
    public static synchronized void recordEvent(final String kind, final String code, final long generation) {
        appendEvent(kind, code, generation, System.currentTimeMillis(), 0);
    }

    /**
     * Uses the caller's time rather than now, with generation 0; the seven-day pruning still
     * compares other entries against the current clock.
     */
    public static synchronized void recordProcessExit(final int exitReason, final long atMs) {
        appendEvent("process", "exit_recorded", 0L, atMs, exitReason);
    }

    /**
     * Expects ids to hold objects that each have an "id" string; a missing field or a parse error
     * aborts the whole removal silently and leaves storage unchanged.
     */
    public static synchronized void removeAcknowledged(final String uid, final JSONArray ids) {
        try {
            final Set<String> acknowledged = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                acknowledged.add(ids.getJSONObject(i).getString("id"));
            }
            final JSONArray current = new JSONArray(getPrefs().getString("pending", "[]"));
            final JSONArray updated = new JSONArray();
            for (int i = 0; i < current.length(); i++) {
                final JSONObject item = current.getJSONObject(i);
                // An item is dropped only when it belongs to uid and its id was acknowledged, so
                // another user's event with a matching id survives.
                if (!uid.equals(item.optString("uid")) || !acknowledged.contains(item.optString("id"))) {
                    updated.put(item);
                }
            }
            getPrefs().edit().putString("pending", updated.toString()).apply();
        } catch (final Exception ignored) {
        }
    }

    /**
     * The name check comes first because that Android exception extends IllegalStateException and
     * would otherwise map to illegal_state; every returned string is an accepted "service" code in
     * isKnownEvent.
     */
    public static String classifyException(final RuntimeException e) {
        if (e.getClass().getSimpleName().equals("ForegroundServiceStartNotAllowedException")) {
            return "foreground_start_not_allowed";
        }
        if (e instanceof SecurityException) return "security_exception";
        if (e instanceof IllegalStateException) return "illegal_state";
        return "other_runtime";
    }

    /**
     * Returns copies, so removing uid never changes the stored JSON; the cap of 32 counts only
     * matching events, oldest first, and a parse error returns whatever was already collected.
     */
    public static synchronized JSONArray getPendingEvents(final String uid) {
        final JSONArray events = new JSONArray();
        try {
            final JSONArray current = new JSONArray(getPrefs().getString("pending", "[]"));
            for (int i = 0; i < current.length() && events.length() < 32; i++) {
                final JSONObject event = current.getJSONObject(i);
                if (uid.equals(event.optString("uid"))) {
                    final JSONObject copy = new JSONObject(event.toString());
                    copy.remove("uid");
                    events.put(copy);
                }
            }
        } catch (final Exception ignored) {
        }
        return events;
    }

    private static void appendEvent(
            final String kind,
            final String code,
            final long generation,
            final long atMs,
            final int exitReason
    ) {
        try {
            // Unlisted pairs are rejected before storage is read.
            if (!isKnownEvent(kind, code)) return;
            final String uid = AppConfig.getInstance().getUid();
            // With no logged-in uid, nothing is recorded.
            if (uid == null || uid.isEmpty()) return;
            JSONArray current;
            // A corrupt stored string is replaced by an empty list instead of aborting the append.
            try {
                current = new JSONArray(getPrefs().getString("pending", "[]"));
            } catch (final Exception ignored) {
                current = new JSONArray();
            }
            final JSONArray updated = new JSONArray();
            final long now = System.currentTimeMillis();
            for (int i = 0; i < current.length(); i++) {
                final JSONObject item = current.getJSONObject(i);
                // Prunes entries older than seven days (604,800,000 ms); an entry without at_ms
                // reads as 0 and is always dropped.
                if (now - item.optLong("at_ms") < 7L * 24 * 3600 * 1000) updated.put(item);
            }
            // The id is a UUID with its dashes removed, 32 hex characters; removeAcknowledged
            // matches on it.
            updated.put(new JSONObject()
                    .put("uid", uid)
                    .put("id", UUID.randomUUID().toString().replace("-", ""))
                    .put("at_ms", atMs)
                    .put("kind", kind)
                    .put("code", code)
                    .put("generation", Math.max(0L, generation))
                    .put("exit_reason", exitReason));
            final JSONArray trimmed = new JSONArray();
            // Keeps only the newest 128 entries; for example, 130 entries give start 2, which
            // drops the two oldest.
            final int start = Math.max(0, updated.length() - 128);
            for (int i = start; i < updated.length(); i++) trimmed.put(updated.getJSONObject(i));
            getPrefs().edit().putString("pending", trimmed.toString()).apply();
        } catch (final Exception ignored) {
        }
    }

    private static SharedPreferences getPrefs() {
        return AppContextHolder.getInstance().getContext().getSharedPreferences("vipchat_connection_events", Context.MODE_PRIVATE);
    }

    /**
     * A whitelist of kind/code pairs; a null or unlisted value returns false.
     */
    private static boolean isKnownEvent(final String kind, final String code) {
        if (kind == null || code == null) return false;
        return switch (kind) {
            case "connection" -> Arrays.asList("connected", "disconnected", "no_network").contains(code);
            case "process" -> code.equals("exit_recorded");
            case "service" -> Arrays.asList("created", "started", "destroyed", "task_removed", "foreground_start_not_allowed", "security_exception", "illegal_state", "other_runtime").contains(code);
            case "recovery" -> Arrays.asList("heartbeat_stale", "connecting_timeout", "network_switched", "network_restored", "socket_unavailable", "socket_failed", "address_failed", "heartbeat_write_failed", "other").contains(code);
            case "recovery_job" -> Arrays.asList("job_started", "job_stopped", "job_timeout", "handoff_confirmed", "connected_without_service").contains(code);
            case "session" -> Arrays.asList("http_current_401", "auth_rejected", "server_kicked").contains(code);
            default -> false;
        };
    }
}
