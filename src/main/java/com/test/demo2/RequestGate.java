/*
 * Throttles a request using string states: tryRequest moves to "requested", recordResult to
 * "failed" or "restricted" with a retry time, and reset to "registered". Failures step through a
 * backoff table of 5 s, 15 s, 60 s and 15 min, while restricted results always wait the last
 * entry. Every query first calls getState, which turns a request pending for at least 10 s into a
 * failure.
 */
package com.test.demo2;

public final class RequestGate {

    private static final long REQUEST_TIMEOUT_MS = 10_000L;
    private static final long[] BACKOFF_MS = new long[]{5_000L, 15_000L, 60_000L, 15L * 60L * 1000L};

    private String state = "stopped";
    private long requestedAt = -1L;
    private long retryAt = -1L;
    private int failures = 0;
    private boolean restricted = false;

    public synchronized boolean isBlocked(long now) {
        getState(now);
        return now < retryAt;
    }

    public synchronized void reset() {
        state = "registered";
        retryAt = -1L;
        failures = 0;
        restricted = false;
    }

    public synchronized void recordResult(long now, boolean isRestricted) {
        state = isRestricted ? "restricted" : "failed";
        restricted = isRestricted;
        if (isRestricted) {
            retryAt = now + BACKOFF_MS[3];
        } else {
            // Capped at the table length, so the fourth and later failures all wait 15 minutes;
            // e.g. failures 2 becomes 3 and retryAt is now plus 60 s.
            failures = Math.min(BACKOFF_MS.length, failures + 1);
            retryAt = now + BACKOFF_MS[failures - 1];
        }
    }

    public synchronized boolean tryRequest(long now, boolean force) {
        String currentState = getState(now);
        if ("registered".equals(currentState) || "requested".equals(currentState)) {
            return false;
        }
        if (!force && now < retryAt) {
            return false;
        }
        // Once a full backoff cycle has elapsed, the count restarts so the next failure waits 5 s
        // again.
        if (failures >= BACKOFF_MS.length && now >= retryAt) {
            failures = 0;
        }
        state = "requested";
        requestedAt = now;
        return true;
    }

    public synchronized boolean isRestricted(long now) {
        getState(now);
        return restricted && now < retryAt;
    }

    public synchronized long remainingBackoff(long now) {
        getState(now);
        return Math.max(0L, retryAt - now);
    }

    public synchronized String getState(long now) {
        if ("requested".equals(state) && now - requestedAt >= REQUEST_TIMEOUT_MS) {
            recordResult(now, false);
        }
        return state;
    }

    public synchronized void clearRegistration() {
        if ("registered".equals(state)) {
            state = "stopped";
        }
    }
}
