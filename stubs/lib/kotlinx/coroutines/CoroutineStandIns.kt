// Stand-ins for the kotlinx.coroutines internals that coroutines/CoroutineUtils.kt names (not served
// under these names): the smallest forms that do what its calls imply.
package kotlinx.coroutines

import java.util.concurrent.CancellationException

/** A dispatcher's failure, carrying its cause. */
class DispatchException(override val cause: Throwable) : Exception(cause)

/** A timeout of [coroutine]. */
class TimeoutCancellationException(message: String, @JvmField val coroutine: Any?) : CancellationException(message)

/** The state of a coroutine that completed with the failure [a]. */
class y_2(@JvmField val a: Throwable)

/** Job states: [b] is the marker of a completion that waits for children; [h] unboxes a final state. */
object w1_2 {
    @JvmField val b = Any()

    @JvmStatic fun h(state: Any?): Any? = state
}
