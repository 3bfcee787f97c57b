@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Helpers that start coroutines undispatched in the current thread.
 */
object CoroutineUtils {

    /**
     * Starts this block with undispatched resume, executing it immediately in the current thread
     * until its first suspension point; its result or failure is passed to [completion].
     */
    @JvmStatic
    fun <T> (suspend () -> T).startCoroutine(completion: Continuation<T>) {
        // Completion must go through the probed continuation so debug probes can track this
        // coroutine.
        val actualCompletion = probeCoroutineCreated(completion)
        val value = try {
            val context = completion.context
            // Thread context elements apply only while the block runs synchronously, and finally
            // restores them even if it throws.
            val oldValue = updateThreadContext(context, null)
            try {
                startCoroutineUninterceptedOrReturn(actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (ex: Throwable) {
            // A failure before the first suspension reaches the completion and does not propagate
            // to the caller.
            actualCompletion.resumeWithException(ex)
            return
        }
        // COROUTINE_SUSPENDED means the block will resume the completion itself later, so it must
        // not be resumed here.
        if (value !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resume(value as T)
        }
    }

    /**
     * Starts the given [block] with the receiver [value] in the current thread
     * until its first suspension point; its result or failure is passed to [completion].
     */
    @JvmStatic
    internal fun <R, T> startCoroutineWithReceiver(block: suspend R.() -> T, value: R, completion: Continuation<T>) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(value, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (ex: Throwable) {
            actualCompletion.resumeWithException(ex)
            return
        }
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            actualCompletion.resume(result as T)
        }
    }

    /**
     * Runs the given [block] with [receiver] in this scope without dispatching and returns its
     * unboxed result, or [COROUTINE_SUSPENDED] when it suspends or waits for children.
     */
    @JvmStatic
    internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn( receiver: R, block: suspend R.() -> T): Any? {
        val result = try {
            block.startCoroutineUninterceptedOrReturn(receiver, this)
        } catch (e: Throwable) {
            // A thrown exception is wrapped so it takes the same completion path as a normal
            // result.
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = makeCompletingOnce(result)
        // Finished children are still being waited for, so the caller must treat this like a
        // suspension.
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        // A failed state is rethrown directly to the caller.
        if (state is CompletedExceptionally) throw state.cause
        return state.unboxState()
    }
}
