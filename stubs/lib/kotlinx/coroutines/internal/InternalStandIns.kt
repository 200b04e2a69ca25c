// Stand-ins for the kotlinx.coroutines internals that coroutines/CoroutineUtils.kt names (not served
// under these names): the smallest forms that do what its calls imply.
package kotlinx.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Thread context: no context element here changes thread state, so [i] saves nothing and [f] restores nothing. */
object j0_2 {
    @JvmStatic fun i(context: CoroutineContext, countOrElement: Any?): Any? = null

    @JvmStatic fun f(context: CoroutineContext, oldState: Any?) {}
}

/** A scope coroutine: it completes once and hands its result on to [uCont]. */
open class y_2<T>(private val uCont: Continuation<T>) : Continuation<T> {
    private var state: Any? = ACTIVE

    override val context: CoroutineContext get() = uCont.context

    override fun resumeWith(result: Result<T>) {
        x0(result.exceptionOrNull()?.let { kotlinx.coroutines.y_2(it) } ?: result.getOrNull())
        uCont.resumeWith(result)
    }

    /** Completes with [proposed] unless already complete; returns the final state. */
    fun x0(proposed: Any?): Any? {
        if (state === ACTIVE) state = proposed
        return state
    }

    /** Completes with [proposed]; false when it was already complete. */
    fun w0(proposed: Any?): Boolean = (state === ACTIVE).also { x0(proposed) }

    /** Called after an undispatched completion. */
    open fun a1() {}

    private companion object {
        val ACTIVE = Any()
    }
}
