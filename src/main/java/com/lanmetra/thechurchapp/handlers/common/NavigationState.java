package com.lanmetra.thechurchapp.handlers.common;

/**
 * A state of an app whose screen comes from the app's states feed (AppHandler.states).
 */
public enum NavigationState {
    /**
     * The only constant. Through GsonAdapters, any other name reads as null.
     */
    LOADING
}
