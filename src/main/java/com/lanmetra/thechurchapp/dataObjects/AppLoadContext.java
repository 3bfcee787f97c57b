package com.lanmetra.thechurchapp.dataObjects;

/**
 * The step of an app load that failed: the setup feed, the session feed or the structure feed.
 */
public enum AppLoadContext {
    /**
     * Handed to AppLoadListener.onAppLoadError together with the error.
     */
    Setup,
    Session,
    Structure
}
