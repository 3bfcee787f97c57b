/*
 * Defers a ReadyRunnable until the view is about to draw, after layout. The listener removes
 * itself first, so a later draw never reruns it.
 */
package com.lanmetra.util.trigger;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a ReadyRunnable again before the view's next draw, once.
 */
class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    private final ReadyRunnable runnable;
    private final View view;

    PreDrawListener(ReadyRunnable runnable, View view) {
        this.runnable = runnable;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        runnable.run();
        return true;
    }
}
