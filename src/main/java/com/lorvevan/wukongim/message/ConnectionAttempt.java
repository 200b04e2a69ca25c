/*
 * Tracks one connection attempt, tagged with a generation number, that ends exactly once, either
 * by authenticate or by cancel. Both set ended and do nothing afterwards. Actions registered
 * through own run when the attempt is cancelled. Once it has authenticated, those actions are
 * dropped without running.
 */
package com.lorvevan.wukongim.message;

import java.util.ArrayList;
import java.util.List;

final class ConnectionAttempt {
    final long generation;

    private boolean authenticated;

    private boolean ended;

    private final List<Runnable> cancellations = new ArrayList<>();

    ConnectionAttempt(long generation) {
        this.generation = generation;
    }

    synchronized boolean active() {
        return !ended;
    }

    synchronized boolean authenticate() {
        if (ended) return false;
        authenticated = true; ended = true; cancellations.clear(); return true;
    }

    void cancel() {
        List<Runnable> actions;
        synchronized (this) {
            if (ended) return;
            ended = true; actions = new ArrayList<>(cancellations); cancellations.clear();
        }
        // Actions run outside the lock so a cancellation callback cannot block other callers. One
        // failing action does not stop the rest.
        for (Runnable action : actions) try { action.run(); } catch (RuntimeException ignored) {}
    }

    void own(Runnable action) {
        synchronized (this) {
            if (!ended) { cancellations.add(action); return; }
            if (authenticated) return;
        }
        // Reached only when the attempt was already cancelled, so a late registration is undone at
        // once instead of lingering.
        action.run();
    }

    synchronized boolean succeeded() { return authenticated; }
}
