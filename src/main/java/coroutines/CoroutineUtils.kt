/*
 * Starts suspend blocks on the current thread without dispatching and turns their outcome into a
 * resumed continuation or a returned value. runCoroutineSafely starts a block under a completion's
 * thread context and resumes that completion either with the result or with the failure.
 * runUndispatched and runUndispatchedSafely run a block with the ScopeCoroutine itself as
 * completion, then complete it through makeCompletingOnce. They return the value or
 * COROUTINE_SUSPENDED, and they differ only in which exception they rethrow. The file-level
 * suppression is what lets these calls reach kotlinx.coroutines internals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts [block] with [receiver] on the current thread inside the thread context of [completion]
 * and resumes [completion] with its result, or with its failure.
 */
internal fun <R, T> runCoroutineSafely(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // The debug-probe hook may hand back a wrapping continuation, and every later step uses that
    // returned one.
    val actualCompletion = kotlin.coroutines.jvm.internal.probeCoroutineCreated(completion)
    val result = try {
        val context = actualCompletion.context
        // Installs the context's thread-local elements for the synchronous part of the block; the
        // finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            kotlin.coroutines.jvm.internal.probeCoroutineResumed(actualCompletion)
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // a failed dispatch is reported with its cause
        actualCompletion.resumeWithException(if (e is DispatchException) e.cause else e)
        return
    }
    // When the block suspends, it resumes actualCompletion itself later, so nothing is resumed
    // here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

internal fun <T, R> ScopeCoroutine<T>.runUndispatched(value: R, block: suspend R.() -> T): Any? =
    runUndispatchedImpl(value, true, block)

internal fun <T, R> ScopeCoroutine<T>.runUndispatchedSafely(value: R, block: suspend R.() -> T): Any? =
    runUndispatchedImpl(value, false, block)

private fun <T, R> ScopeCoroutine<T>.runUndispatchedImpl(value: R, recoverStack: Boolean, block: suspend R.() -> T): Any? {
    val result = try {
        // undispatched-invoke
        block.startCoroutineUninterceptedOrReturn(value, this)
    } catch (e: DispatchException) {
        // completeExceptionally always throws, so this branch never yields a result; the coroutine
        // is first completed with the dispatch's cause.
        completeExceptionally(e)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // COMPLETING_WAITING_CHILDREN means child coroutines are still running, so the caller is told
    // to suspend until they finish.
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    afterCompletionUndispatched()
    return if (state is CompletedExceptionally) {
        // In safe mode, a TimeoutCancellationException raised by this same coroutine is not
        // rethrown from the final state. Instead, the block's own exception is thrown, or its
        // normal result is returned, if it finished despite the timeout.
        if (recoverStack || isForeignTimeout(state.cause)) {
            throw state.cause
        } else {
            if (result is CompletedExceptionally) throw result.cause
            result
        }
    } else {
        state.unboxState()
    }
}

/**
 * True for any non-timeout exception, and for a timeout raised by a different coroutine.
 */
private fun ScopeCoroutine<*>.isForeignTimeout(e: Throwable): Boolean =
    e !is TimeoutCancellationException || e.coroutine !== this

private fun ScopeCoroutine<*>.completeExceptionally(e: DispatchException): Nothing {
    makeCompleting(CompletedExceptionally(e.cause))
    throw e.cause
}
