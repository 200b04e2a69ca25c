/*
 * Runs named one-shot or fixed-delay tasks through a lazily created singleton. A single clock
 * thread hands ordinary tasks to a two-thread worker pool with a 16-slot queue. The "heartbeat"
 * task runs inline on its own single thread. Each task id has an owner slot that a run claims, so
 * while one run is queued or executing, later ticks are skipped and counted instead of piling up.
 * Re-adding an id cancels the previous entry, and a run whose entry has been replaced does
 * nothing.
 */
package com.lorvevan.wukongim.message.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class TimerManager {
    private static volatile TimerManager instance;
    private volatile ScheduledThreadPoolExecutor clock, heartbeat;
    private volatile ThreadPoolExecutor workers;
    private volatile long heartbeatLag;
    private final java.util.concurrent.atomic.AtomicLong skipped =
            new java.util.concurrent.atomic.AtomicLong();
    private final Map<String, Entry> tasks = new ConcurrentHashMap<>();
    /**
     * Per-id slot that outlives replaced entries, so a still-running run of an old entry blocks
     * the new entry's dispatches until it clears the slot.
     */
    private final Map<String, AtomicReference<Entry>> owners = new ConcurrentHashMap<>();

    private static class Entry {
        final AtomicReference<Entry> owner;
        volatile ScheduledFuture<?> future;
        volatile long expectedAt;
        Entry(AtomicReference<Entry> owner) { this.owner = owner; }
    }

    private final class Work implements Runnable {
        final String id;
        final Entry entry;
        final Runnable task;

        Work(String id, Entry entry, Runnable task) {
            this.id = id;
            this.entry = entry;
            this.task = task;
        }

        void cancel() {
            // Clears the slot only if this entry still holds it, so a slot claimed by a newer
            // entry is never freed by mistake.
            entry.owner.compareAndSet(entry, null);
        }

        @Override public void run() {
            try {
                // Rechecked on the worker because the task may have been removed or replaced while
                // this work waited in the queue.
                if (tasks.get(id) == entry) task.run();
            } catch (Exception error) {
                android.util.Log.e("TimerManager", "Timer task failed", error);
            } finally {
                cancel();
            }
        }
    }

    private static ThreadFactory factory(String name) {
        java.util.concurrent.atomic.AtomicInteger serial = new java.util.concurrent.atomic.AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + serial.incrementAndGet());
            thread.setDaemon(true); return thread;
        };
    }

    private TimerManager() {
        init();
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            synchronized (TimerManager.class) {
                if (instance == null) {
                    instance = new TimerManager();
                }
            }
        }
        return instance;
    }

    private synchronized void init() {
        // Pools are rebuilt only before first use or after shutdown, which lets addTask bring a
        // shut-down manager back to life.
        if (clock != null && !clock.isShutdown()) return;
        clock = new ScheduledThreadPoolExecutor(1, factory("WKTimerClock-"));
        clock.setRemoveOnCancelPolicy(true);
        heartbeat = new ScheduledThreadPoolExecutor(1, factory("WKHeartbeat-"));
        heartbeat.setRemoveOnCancelPolicy(true);
        // Two running plus 16 queued allows 18 outstanding runs. With AbortPolicy, the 19th is
        // rejected.
        workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
                new java.util.concurrent.ArrayBlockingQueue<Runnable>(16), factory("WKTimerWork-"),
                new ThreadPoolExecutor.AbortPolicy());
    }

    public synchronized void addTask(String taskId, Runnable task, long delay, long interval) {
        // Removing first means any pending dispatch of the old entry sees a different entry in
        // tasks and returns early.
        removeTask(taskId);
        init();
        Entry entry = new Entry(owners.computeIfAbsent(taskId, ignored -> new AtomicReference<>()));
        tasks.put(taskId, entry);
        entry.expectedAt = android.os.SystemClock.elapsedRealtime() + Math.max(0, delay);
        Runnable dispatch = () -> {
            if (tasks.get(taskId) != entry) return;
            if (!entry.owner.compareAndSet(null, entry)) {
                skipped.incrementAndGet(); return;
            }
            if ("heartbeat".equals(taskId)) heartbeatLag = Math.max(0,
                    android.os.SystemClock.elapsedRealtime() - entry.expectedAt);
            Work work = new Work(taskId, entry, task);
            if ("heartbeat".equals(taskId)) {
                // The heartbeat runs inline, so a slow tick delays the next one, because the fixed
                // delay counts from the end of dispatch.
                work.run();
                entry.expectedAt = android.os.SystemClock.elapsedRealtime() + interval;
            } else {
                try { workers.execute(work); }
                catch (java.util.concurrent.RejectedExecutionException ignored) {
                    // Releasing the claim here matters, otherwise the id would stay blocked with
                    // no run left to clear it.
                    skipped.incrementAndGet(); work.cancel();
                }
            }
        };
        ScheduledThreadPoolExecutor executor = "heartbeat".equals(taskId) ? heartbeat : clock;
        // An interval of zero or less means a single run. Negative delays are treated as zero.
        entry.future = interval > 0
                ? executor.scheduleWithFixedDelay(dispatch, Math.max(0, delay), interval, TimeUnit.MILLISECONDS)
                : executor.schedule(dispatch, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    /**
     * Capped at 604,800,000 ms, which is seven days.
     */
    public long getHeartbeatLagMS() { return Math.min(604_800_000L, heartbeatLag); }
    public long getSkippedDispatches() { return Math.min(1_000_000_000L, skipped.get()); }
    public int getWorkQueueDepth() {
        ThreadPoolExecutor queue = workers; return queue == null ? 0 : queue.getQueue().size();
    }

    public boolean isTaskRunning(String taskId) {
        // Reports registration, not execution: a one-shot task stays listed after it has fired
        // until removeTask is called.
        return tasks.containsKey(taskId);
    }

    public synchronized void removeTask(String taskId) {
        Entry entry = tasks.remove(taskId);
        // cancel(false) does not interrupt a dispatch already underway. Its Work then finds the
        // entry gone from tasks and skips the task.
        if (entry != null && entry.future != null) entry.future.cancel(false);
    }

    public synchronized void restart() {
        shutdown();
        init();
    }

    public synchronized void shutdown() {
        for (String taskId : tasks.keySet()) {
            removeTask(taskId);
        }
        if (clock != null) clock.shutdownNow();
        if (heartbeat != null) heartbeat.shutdownNow();
        if (workers != null) {
            for (Runnable queued : workers.shutdownNow()) {
                // Queued work will never run, so its claims are released here to keep those ids
                // from staying blocked after restart.
                if (queued instanceof Work) ((Work) queued).cancel();
            }
        }
    }
}
