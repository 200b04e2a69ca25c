package kotlin.coroutines.jvm.internal;

import kotlin.coroutines.Continuation;

/**
 * Stand-in for the coroutine debug probes under the obfuscated name that coroutines/CoroutineUtils.kt
 * calls (not served under it): no debugger is attached, so a. created hands the completion back and
 * b. resumed records nothing.
 */
public final class e_2 {
    private e_2() {
    }

    public static <T> Continuation<T> a(Continuation<T> completion) {
        return completion;
    }

    public static void b(Continuation<?> frame) {
    }
}
