package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.j0_2
import kotlinx.coroutines.internal.y_2
import kotlinx.coroutines.w1_2

/**
 * Starts [block] with [receiver] on the current thread inside the thread context of [completion]
 * and resumes [completion] with its result, or with its failure.
 */
internal fun <R, T> runCoroutineSafely(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    val actualCompletion = kotlin.coroutines.jvm.internal.e_2.a(completion)
    // Any throw from the setup or from the block's synchronous part is passed to completion as a
    // failure instead of escaping to the caller, and the early return keeps completion from being
    // resumed twice.
    val result = try {
        val context = actualCompletion.context
        val oldValue = j0_2.i(context, null)
        try {
            kotlin.coroutines.jvm.internal.e_2.b(actualCompletion)
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // The finally block puts the previous value back even when the block throws, so the
            // thread leaves in the state it came in.
            j0_2.f(context, oldValue)
        }
    } catch (e: Throwable) {
        // a failed dispatch is reported with its cause
        actualCompletion.resumeWithException(if (e is DispatchException) e.cause else e)
        return
    }
    // On suspension the block resumes completion itself later, so resuming here would resume it
    // twice.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

internal fun <T, R> y_2<T>.runUndispatched(value: R, block: suspend R.() -> T): Any? =
    runUndispatchedImpl(value, true, block)

internal fun <T, R> y_2<T>.runUndispatchedSafely(value: R, block: suspend R.() -> T): Any? =
    runUndispatchedImpl(value, false, block)

private fun <T, R> y_2<T>.runUndispatchedImpl(value: R, recoverStack: Boolean, block: suspend R.() -> T): Any? {
    val result = try {
        // undispatched-invoke
        block.startCoroutineUninterceptedOrReturn(value, this)
    } catch (e: DispatchException) {
        completeExceptionally(e)
    } catch (e: Throwable) {
        kotlinx.coroutines.y_2(e)
    }
    // A suspended block hands the marker straight back, and its result arrives later.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = x0(result)
    if (state === w1_2.b) return COROUTINE_SUSPENDED
    a1()
    return if (state is kotlinx.coroutines.y_2) {
        // With recoverStack set, any failure is rethrown. Otherwise, a timeout raised by this same
        // coroutine falls through to the raw result, and only other failures are rethrown.
        if (recoverStack || isForeignTimeout(state.a)) {
            throw state.a
        } else {
            if (result is kotlinx.coroutines.y_2) throw result.a
            result
        }
    } else {
        w1_2.h(state)
    }
}

/**
 * This is true unless e is a TimeoutCancellationException whose coroutine is this one.
 */
private fun y_2<*>.isForeignTimeout(e: Throwable): Boolean =
    e !is TimeoutCancellationException || e.coroutine !== this

private fun y_2<*>.completeExceptionally(e: DispatchException): Nothing {
    w0(kotlinx.coroutines.y_2(e.cause))
    // Declared Nothing, so this always throws after reporting the cause.
    throw e.cause
}
