/*
 * Starts Kotlin coroutines from Java. The three starter methods each intercept a continuation,
 * either given or created from a block, and resume it with Unit through resumeCancellableWith,
 * which runs or dispatches the coroutine body. If any of that throws, resumeWithException passes
 * the failure to the completion continuation and then rethrows it unchecked, so both the
 * coroutine's waiter and the Java caller see it.
 */
package app.coroutines;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {
    /**
     * Completion is resumed with a failed Result first, so it is told before the same throwable
     * escapes to the caller.
     */
    private static final void resumeWithException(Continuation completion, Throwable exception) {
        Result.Companion companion = Result.Companion;
        Object result = ResultKt.createFailure(exception);
        completion.resumeWith(result);
        throw sneakyThrow(exception);
    }

    public static final void startCoroutineOrResume(
            Continuation continuation,
            Continuation completion
    ) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            Object result = Unit.INSTANCE;
            // A null cancellation handler means nothing extra runs if this resume is cancelled.
            DispatchedContinuationKt.resumeCancellableWith(intercepted, result, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }

    public static final void startCoroutineUnintercepted(
            Function1 block,
            Continuation completion
    ) {
        try {
            // createCoroutineUnintercepted links the block to completion, so the block's result or
            // failure is delivered there.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
            Result.Companion companion = Result.Companion;
            Object result = Unit.INSTANCE;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, result, null);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }

    public static final void startCoroutineWithReceiver(
            Function2 block,
            Object receiver,
            Continuation completion,
            Function1 onCancellation
    ) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            Object result = Unit.INSTANCE;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, result, onCancellation);
        } catch (Throwable exception) {
            resumeWithException(completion, exception);
        }

    }


    public static void startCoroutineWithReceiver(
            Function2 block,
            Object receiver,
            Continuation completion,
            Function1 onCancellation,
            int mask,
            Object unused
    ) {
        // Bit value 4 in mask drops the cancellation handler: mask 4 or 5 forwards null, while
        // mask 3 keeps onCancellation; the unused argument is ignored.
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
        // The cast to T is erased at runtime, so any throwable, checked or not, is thrown as is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
