/*
 * Checks the coroutine start helpers by passing plain Java lambdas as blocks and a Completion that
 * records what it is resumed with. A block that returns reaches the completion as its value, and a
 * block that throws reaches it as a kotlin Result.Failure. When resuming itself fails, the failure
 * is both recorded in the completion and rethrown to the caller.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineStarterTest {

    /** Keeps what the coroutine was resumed with. */
    static class Completion implements Continuation<Object> {
        /**
         * The raw resumeWith argument: the value itself on success, or a Result.Failure wrapping
         * the exception on failure.
         */
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }
    }

    /** The starters run the block and resume the completion with its value or its failure. */
    @Test
    public void startersResumeWithResultOrFailure() {
        Completion done = new Completion();
        // The lambda ignores its continuation and returns at once, so the block ends without
        // suspending and "done" is passed straight to resumeWith.
        CoroutineStarter.startCoroutineUnintercepted((Function1<Object, Object>) c -> "done", done);
        assertEquals("done", done.result);

        IllegalStateException boom = new IllegalStateException("boom");
        Completion failed = new Completion();
        // A throw from the block is not rethrown; it arrives as a Result.Failure holding the very
        // same exception instance.
        CoroutineStarter.startCoroutineUnintercepted((Function1<Object, Object>) c -> { throw boom; }, failed);
        assertTrue(failed.result instanceof Result.Failure);
        assertSame(boom, ((Result.Failure) failed.result).exception);

        Completion withReceiver = new Completion();
        // The Function2 gets the receiver first and the continuation second, so "hi" + "!" gives
        // "hi!".
        CoroutineStarter.startCoroutineWithReceiver((Function2<Object, Object, Object>) (r, c) -> r + "!", "hi", withReceiver, null);
        assertEquals("hi!", withReceiver.result);

        Completion undispatched = new Completion();
        // The 42 is boxed to an Integer, which assertEquals compares with the recorded Integer.
        CoroutineUtils.startCoroutine((Function1<Object, Object>) c -> 42, undispatched);
        assertEquals(42, undispatched.result);

        // A failure while starting reaches the completion and is rethrown to the caller.
        IllegalStateException broken = new IllegalStateException("broken");
        // A continuation whose resumeWith always throws, handed to startCoroutineOrResume as its
        // first argument.
        Continuation<Object> throwing = new Completion() {
            @Override
            public void resumeWith(Object result) {
                throw broken;
            }
        };
        Completion completion = new Completion();
        try {
            CoroutineStarter.startCoroutineOrResume(throwing, completion);
            fail("the start failure was swallowed");
        } catch (IllegalStateException e) {
            assertSame(broken, e);
        }
        // Besides being rethrown, the same exception must have reached the other completion as a
        // Result.Failure.
        assertSame(broken, ((Result.Failure) completion.result).exception);
    }
}
