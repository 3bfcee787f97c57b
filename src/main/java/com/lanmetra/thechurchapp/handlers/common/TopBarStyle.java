package com.lanmetra.thechurchapp.handlers.common;

/**
 * How the top bar of a handler's screen looks. NONE as a custom style means "use the handler's own
 * topBarStyle".
 */
public enum TopBarStyle {
    DEFAULT,
    /**
     * getProps treats this as "use topBarStyle", not as a look of its own.
     */
    NONE,
    TRANSPARENT,
    HIDDEN,
    DARK,
    LIGHT
}
