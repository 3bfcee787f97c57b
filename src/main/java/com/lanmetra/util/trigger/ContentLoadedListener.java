package com.lanmetra.util.trigger;

import android.content.Context;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Shows a trigger's showcase once its content has loaded and the view it points at is ready. The
 * context is held weakly, so a load that ends after the screen is gone shows nothing.
 */
class ContentLoadedListener implements ContentHandler.OnContentLoadedListener {

    private final TriggerItem item;
    private final WeakReference<Context> contextRef;

    ContentLoadedListener(TriggerItem item, Context context) {
        this.item = item;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onContentLoaded(ContentHandler handler) {
        // A cached feed reports its content twice (the kept copy, then the fresh one): the
        // showcase is shown once.
        handler.setOnContentLoadedListener(null);
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The showcase is created only once the target view is ready, which may be after this load
        // ends.
        item.setActionForOnPreparedTargetView(context, new TriggerItem.ReadyCallback() {
            @Override
            public void onReady() {
                // The callback reaches the context only through contextRef, so a pending callback
                // does not keep the screen alive. A screen gone by then gets no showcase.
                Context context = contextRef.get();
                if (context != null) {
                    new ShowcaseDialogFragment(context, item).show();
                }
            }
        });
    }
}
