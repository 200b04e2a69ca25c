/*
 * Runs a continuation with a yes/no result, passing it at most once. With selfHandled it skips the
 * check. Otherwise it calls check on the source first, and only a granted check moves on to
 * proceed. Proceed reports true at once if alreadyGranted, or else asks the source's request.
 */
package com.chat.uikit.chat.media;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public abstract class FlowGuard {
    public static void runGuarded(boolean selfHandled, boolean alreadyGranted, ConditionSource source,
                                  Consumer<Boolean> continuation) {
        AtomicBoolean delivered = new AtomicBoolean();
        // compareAndSet lets only the first result through, so repeated or late callbacks from
        // request or check are dropped.
        Consumer<Boolean> once = result -> {
            if (delivered.compareAndSet(false, true)) {
                continuation.accept(result);
            }
        };
        Runnable proceed = () -> {
            if (alreadyGranted) {
                once.accept(true);
            } else {
                source.request(once);
            }
        };
        if (selfHandled) {
            proceed.run();
            return;
        }
        // Ignores any check callback after the first, so a source that answers twice cannot start
        // request twice.
        AtomicBoolean handled = new AtomicBoolean();
        source.check(granted -> {
            if (!handled.compareAndSet(false, true)) {
                return;
            }
            if (granted) {
                proceed.run();
            } else {
                once.accept(false);
            }
        });
    }

    public interface ConditionSource {
        void check(Consumer<Boolean> callback);

        void request(Consumer<Boolean> callback);
    }
}
