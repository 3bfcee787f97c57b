package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Told how loading an app instance (FeedService.activateApp, ApplicationInstance.load) ends.
 */
public interface AppLoadListener
{
    void onAppInstanceChanged(ApplicationInstance instance);

    /**
     * context names the load step that failed: setup, session or structure.
     */
    void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception error);
}
