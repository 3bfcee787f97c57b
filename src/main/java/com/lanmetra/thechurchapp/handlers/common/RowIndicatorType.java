package com.lanmetra.thechurchapp.handlers.common;

/**
 * What a list row shows in its indicator cell.
 */
public enum RowIndicatorType {
    /**
     * Through GsonAdapters, "date" or "Date" reads as DATE, and unknown names read as null.
     */
    DEFAULT,
    IMAGE,
    POSITION,
    DATE,
    NONE
}
