package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Display options of a list or grid screen: its style, the share of the screen width the content
 * takes, and how each cell shows its item.
 */
public class ListDisplayOptions extends DisplayOptions {
    /** Default widest cell (dp) per style when the item options set none. */
    private static final int MAX_WIDTH_GRID = 180;
    private static final int MAX_WIDTH_ROWS = 600;

    @Expose
    public Style style = Style.Rows;
    @Expose
    public float contentWidthRatio = 1;
    @Expose
    public ItemDisplayOptions itemOptions = new ItemDisplayOptions();
    /**
     * Set by XML feeds (Rows style): the indicator ratio then follows the display's shape.
     */
    public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

    /**
     * Besides the palettes: missing item options are the defaults, a content width ratio outside
     * (0, 1] is 1, an indicator ratio of 0 or less is 1, and an unset cell width is the style's
     * default (180dp for Grid, 600dp otherwise).
     */
    @Override
    public void validate() {
        super.validate();
        // Must come first, as the checks below read itemOptions.
        if (itemOptions == null) {
            itemOptions = new ItemDisplayOptions();
        }
        // e.g. 0.5 stays, while 1.5 and 0 become 1.
        if (contentWidthRatio <= 0 || contentWidthRatio > 1) {
            contentWidthRatio = 1;
        }
        if (itemOptions.indicatorAspectRatio <= 0) {
            itemOptions.indicatorAspectRatio = 1;
        }
        if (itemOptions.maxWidth <= 0) {
            // The default follows the style at validate time. A style changed later keeps the old
            // cell width.
            itemOptions.maxWidth = style == Style.Grid ? MAX_WIDTH_GRID : MAX_WIDTH_ROWS;
        }
    }

    /**
     * Equal when the layout they give is the same: style, content width ratio, the aspect-ratio
     * fallback and the item options.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListDisplayOptions)) {
            return false;
        }
        ListDisplayOptions other = (ListDisplayOptions) o;
        return style == other.style && contentWidthRatio == other.contentWidthRatio
                && isXMLFallbackEnabledForIndicatorAspectRatio == other.isXMLFallbackEnabledForIndicatorAspectRatio
                && (itemOptions == null ? other.itemOptions == null : itemOptions.equals(other.itemOptions));
    }

    @Override
    public int hashCode() {
        // The fallback flag is in equals but not here. Equal options still hash alike.
        return ((style != null ? style.hashCode() : 0) * 31 + Float.floatToIntBits(contentWidthRatio)) * 31
                + (itemOptions != null ? itemOptions.hashCode() : 0);
    }
}
