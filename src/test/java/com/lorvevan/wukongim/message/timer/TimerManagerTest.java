/*
 * Checks the shared timer singleton in two ways. A repeating task runs until it is removed, and
 * ticks that arrive while its earlier run is still blocked are counted as skipped instead of
 * starting a second run. A task left waiting in the work queue, behind runs that never end, runs
 * once it is added again after a restart.
 */
package com.lorvevan.wukongim.message.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestHost.await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {
    /**
     * The singleton carries its counters and tasks from one test to the next, so each test reads a
     * baseline before asserting.
     */
    private final TimerManager timers = TimerManager.getInstance();

    @Test
    public void tasksRepeatUntilRemovedAndSkipTicksWhileARunIsStillGoing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger slowRuns = new AtomicInteger();
        // The skipped count keeps growing across tests, so the test waits for three more than this
        // value rather than for an absolute number.
        long skipped = timers.getSkippedDispatches();
        timers.addTask("slow", () -> { slowRuns.incrementAndGet(); awaitQuietly(release); }, 0, 5);
        await(() -> timers.getSkippedDispatches() >= skipped + 3);
        // At least three ticks have passed while the first run was blocked, and there is still
        // only one run, so ticks never overlap a run in progress.
        assertEquals(1, slowRuns.get());
        release.countDown();
        await(() -> slowRuns.get() >= 3);

        timers.removeTask("slow");
        assertFalse(timers.isTaskRunning("slow"));
        // The run count is sampled after a pause and compared after another one; an unchanged
        // count shows that no tick fired once the task was removed.
        Thread.sleep(50);
        int runs = slowRuns.get();
        Thread.sleep(50);
        assertEquals(runs, slowRuns.get());
    }

    @Test
    public void aTaskWhoseRunWasStillQueuedRunsWhenAddedAgainAfterARestart() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(2);
        // Both tasks block on the latch, and it is not released here, so they keep the manager's
        // runners busy.
        timers.addTask("busy1", () -> { busy.countDown(); awaitQuietly(release); }, 0, 0);
        timers.addTask("busy2", () -> { busy.countDown(); awaitQuietly(release); }, 0, 0);
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        timers.addTask("sync", () -> { }, 0, 0);
        // A depth of one means the "sync" run is waiting behind the two blocked runs instead of
        // executing.
        await(() -> timers.getWorkQueueDepth() == 1);

        timers.restart();
        CountDownLatch ran = new CountDownLatch(1);
        // The name is reused with a new runnable; the latch shows that the new one actually
        // executes after the restart.
        timers.addTask("sync", ran::countDown, 0, 0);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        timers.removeTask("sync");
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // An interrupt ends the wait early and restores the thread's interrupt flag.
            latch.await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
