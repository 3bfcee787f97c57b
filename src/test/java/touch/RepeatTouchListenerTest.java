/*
 * Drives RepeatTouchListener with synthetic MotionEvents under Robolectric's paused main looper to
 * tell a tap from a hold. Each callback appends its name to calls, so the whole sequence is
 * checked as one string. Time moves only through idleFor, which runs the delayed messages that
 * fall due up to the new clock time.
 */
package touch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RepeatTouchListenerTest {

    private final StringBuilder calls = new StringBuilder();

    /**
     * Built with the application context; each override records its callback as a word followed by
     * a space.
     */
    private final RepeatTouchListener listener = new RepeatTouchListener(RuntimeEnvironment.getApplication()) {
        @Override public void onTap(View item) { calls.append("tap "); }
        @Override public void onHold(View item) { calls.append("hold "); }
        @Override public void onHoldRepeat(View item) { calls.append("repeat "); }
        @Override public void onRelease(View item) { calls.append("release "); }
    };

    private void touch(View view, int action) {
        // Both event times are the current uptime and the touch is at 0,0; the clock does not move
        // between a down and an up unless the looper is idled.
        listener.onTouch(view, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    /** A quick touch is a tap; a long one holds, repeats the hold while down and ends in a release. */
    @Test
    public void tellsTapFromHold() {
        View view = new View(RuntimeEnvironment.getApplication());

        touch(view, MotionEvent.ACTION_DOWN);
        // The up comes before any time passes, so this counts as a tap; idling 2 s afterwards
        // shows that no hold fires late.
        touch(view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("tap ", calls.toString());

        calls.setLength(0);
        touch(view, MotionEvent.ACTION_DOWN);
        // The finger stays down for the long-press timeout plus 650 ms; the expected string has
        // three holds and two repeats before the release, all fired by delayed messages within
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 650));
        touch(view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the release, 2 more seconds of idling must add nothing but the release itself.
        assertEquals("hold repeat hold repeat hold release ", calls.toString());
    }
}
