package com.lanmetra.thechurchapp.handlers.common;

/**
 * How a handler's screen is presented; KITMODAL content fills the window instead of sitting under
 * the toolbar.
 */
public enum PresentationStyle {
    /**
     * DEFAULT content sits under the toolbar.
     */
    DEFAULT,
    KITMODAL
}
