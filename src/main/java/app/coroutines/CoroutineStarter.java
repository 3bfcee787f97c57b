package app.coroutines;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import mk.m;
import mk.n_2;
import mk.t_2;

import pk.d_2;

import wk.l_2;
import wk.p_2;

/**
 * Helpers that start a coroutine and, if starting fails, report the failure to the completion and
 * then rethrow it.
 */
public abstract class CoroutineStarter {
    /**
     * The completion is resumed with a failed result before the same throwable is rethrown
     * unchecked, so both the completion and the caller see the failure.
     */
    private static final void resumeWithException(d_2 completion, Throwable exception) {
        m.a_2 companion = m.p;
        Object result = m.a(n_2.a(exception));
        completion.resumeWith(result);
        throw sneakyThrow(exception);
    }

    /**
     * Resumes an already created continuation with the unit value through its interceptor, so it
     * runs on its dispatcher instead of inline.
     */
    public static final void startCoroutineOrResume(
            d_2 continuation,
            d_2 completion
    ) {
        try {
            d_2 intercepted = qk.b_2.c(continuation);
            m.a_2 companion = m.p;
            Object result = m.a(t_2.a);
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, result, null, 2, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }

    /**
     * Creates the coroutine from a one-argument block, then intercepts and resumes it.
     */
    public static final void startCoroutineUnintercepted(
            l_2 block,
            d_2 completion
    ) {
        try {
            d_2 intercepted = qk.b_2.c(qk.b_2.a(block, completion));
            m.a_2 companion = m.p;
            Object result = m.a(t_2.a);
            DispatchedContinuationKt.resumeCancellableWith$default(intercepted, result, null, 2, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }

    /**
     * Same as the unintercepted start, but the block also takes a receiver and the cancellation
     * handler is passed along.
     */
    public static final void startCoroutineWithReceiver(
            p_2 block,
            Object receiver,
            d_2 completion,
            l_2 onCancellation
    ) {
        try {
            d_2 intercepted = qk.b_2.c(qk.b_2.b(block, receiver, completion));
            m.a_2 companion = m.p;
            Object result = m.a(t_2.a);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, result, onCancellation);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }


    /**
     * Defaulting overload: when bit 4 of the mask is set, the handler argument is dropped and null
     * is used.
     */
    public static void startCoroutineWithReceiver(
            p_2 block,
            Object receiver,
            d_2 completion,
            l_2 onCancellation,
            int mask,
            Object unused
    ) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    /**
     * Throws the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
