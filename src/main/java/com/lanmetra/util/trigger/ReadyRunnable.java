/*
 * Runs on the main thread and waits until the activity's main toolbar is laid out, attached and
 * not awaiting layout. It then asks the TriggerItem to recompute its target rect and fires the
 * ReadyCallback once a rect is found. If the toolbar is not ready, it registers a PreDrawListener
 * built from this runnable and the toolbar. The context is held through a WeakReference, so a
 * collected activity ends the run without a callback.
 */
package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.structure.IdRes;

import java.lang.ref.WeakReference;

class ReadyRunnable implements Runnable {

    final TriggerItem item;
    final TriggerItem.ReadyCallback callback;
    final WeakReference reference;

    ReadyRunnable(TriggerItem item, TriggerItem.ReadyCallback callback, WeakReference reference) {
        this.item = item;
        this.callback = callback;
        this.reference = reference;
    }

    @Override
    public void run() {
        final TriggerItem.ReadyCallback targetViewReady = this.callback;
        if (targetViewReady == null) {
            return;
        }

        // Once the activity has been collected, get() returns null, which is not an Activity.
        // mainToolbar then becomes null and the run stops silently.
        Context context = (Context) reference.get();
        View mainToolbar;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            mainToolbar = activity.findViewById(IdRes.main_toolbar);
        } else {
            mainToolbar = null;
        }

        if (mainToolbar == null){
            return;
        }

        if (!ViewCompat.isLaidOut(mainToolbar) || !ViewCompat.isAttachedToWindow(mainToolbar) || mainToolbar.isLayoutRequested()){
            // toolbar not ready yet, retry before its next draw
            mainToolbar.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this, mainToolbar));
        } else {
            // updateTargetViewRect also stores the rect on the item. A null result, meaning the
            // target view was not found, means the callback is never invoked.
            final Rect targetRect = item.updateTargetViewRect(context);
            if (targetRect != null) {
                targetViewReady.onReady();
            }
        }
    }

}
