package app.callbacks;

import android.graphics.RectF;

/**
 * A listener notified of new bounds.
 */
public interface BoundsCallback {

    /**
     * Called with the new bounds.
     */
    void onBoundsChanged(RectF bounds);

}
