package touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that tells a tap from a hold. A touch released before the long press timeout is
 * a tap. A touch kept down longer is a hold: onHold runs when the hold starts and again every
 * REPEAT_INTERVAL_MS while it lasts, each repeat announced by onHoldRepeat just before it;
 * onRelease ends the hold when the touch is lifted or cancelled.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {

    private static final long REPEAT_INTERVAL_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long holdTimeout;
    private View heldView = null;
    private boolean holding = false;

    /**
     * The first run comes after the long press timeout: it sets holding and calls onHold only.
     * Each later run calls onHoldRepeat and then onHold. With a 500 ms timeout that is onHold at
     * 500 ms, then both at 800, 1100 and so on.
     */
    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            View view = heldView;
            // stop() clears heldView, so a run reached after the touch has ended does nothing.
            if (view == null) {
                return;
            }
            if (holding) {
                onHoldRepeat(view);
            }
            holding = true;
            onHold(view);
            handler.postDelayed(this, REPEAT_INTERVAL_MS);
        }
    };

    public RepeatTouchListener(Context context) {
        this.holdTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public abstract void onTap(View item);

    public abstract void onHold(View item);

    public abstract void onHoldRepeat(View item);

    public abstract void onRelease(View item);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new down cancels any pending or repeating hold first, without calling
                // onRelease.
                stop();
                heldView = view;
                view.setPressed(true);
                handler.postDelayed(holdRunnable, holdTimeout);
                return true;
            case MotionEvent.ACTION_UP:
                // Only the view that received the down counts. An up from another view is consumed
                // and ignored.
                if (heldView == view) {
                    // Read before stop() resets holding.
                    boolean wasHolding = holding;
                    stop();
                    view.setPressed(false);
                    if (wasHolding) {
                        onRelease(view);
                    } else {
                        onTap(view);
                    }
                }
                return true;
            // A cancel ends a hold with onRelease but never reports a tap.
            case MotionEvent.ACTION_CANCEL:
                if (heldView == view) {
                    boolean wasHolding = holding;
                    stop();
                    view.setPressed(false);
                    if (wasHolding) {
                        onRelease(view);
                    }
                }
                return true;
            // Returning true for every action keeps the gesture flowing to this listener. Moves do
            // not cancel a hold.
            default:
                return true;
        }
    }

    private void stop() {
        // Drops either the pending first run or the next repeat.
        handler.removeCallbacks(holdRunnable);
        heldView = null;
        holding = false;
    }
}
