/*
 * Navigation handler for the downloads screen: it marks itself as the MediaDownloads type, creates
 * one MediaDownloadsFragment on first request and reuses it until resetFragment clears it, and
 * targets MediaDownloadsActivity. Its intent flags bring an existing activity instance forward,
 * and loadData reports success at once with nothing to load.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The media downloads handler, showing the media downloads fragment.
 */
public class MediaDownloadsHandler extends NavigationHandler {

    /**
     * Null until the first getFragment call and again after resetFragment.
     */
    protected HandlerFragment fragment = null;

    public MediaDownloadsHandler() {
        super();

        this.type = HandlerType.MediaDownloads;
    }

    @Override
    public HandlerFragment getFragment() {
        if (this.fragment == null)
            this.fragment = new MediaDownloadsFragment(this);

        return this.fragment;
    }

    /*
     * Overrides
     */

    @Override
    public Intent getIntent(Context context) {
        Intent intent = super.getIntent(context);
        int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        // Set the intent flags
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | flags);
        return intent;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaDownloadsActivity.class;
    }

    @Override
    public void resetFragment() {
        this.fragment = null;
    }

    @Override
    public boolean loadData() {
        return true;
    }
}
