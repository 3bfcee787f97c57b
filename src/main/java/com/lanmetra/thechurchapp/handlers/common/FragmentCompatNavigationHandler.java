package com.lanmetra.thechurchapp.handlers.common;

/**
 * A navigation handler whose screen is an androidx fragment (HandlerFragment), the base of the
 * detail handlers.
 */
public class FragmentCompatNavigationHandler extends NavigationHandler {

    /**
     * Adds no state or behaviour to NavigationHandler.
     */
    public FragmentCompatNavigationHandler() {
        super();
    }
}
