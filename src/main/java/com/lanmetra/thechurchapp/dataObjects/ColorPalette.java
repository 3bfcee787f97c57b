package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.ColorUtils;

/**
 * The colours of one part of the app as hex strings: primary is the background, primaryAccent
 * the text and icons on it, secondaryAccent the lesser text, block the background of cells and
 * indicators and blockAccent what is drawn on a block. A missing or malformed colour reads as 0.
 */
public class ColorPalette {
    @Expose
    public String primary;
    @Expose
    public String primaryAccent;
    @Expose
    public String secondaryAccent;
    @Expose
    public String block;
    @Expose
    public String blockAccent;

    /**
     * In Android's ARGB ints, 0 is fully transparent, so a missing colour draws nothing.
     */
    public int getPrimaryColor() {
        return ColorUtils.parseColor(primary);
    }

    public int getPrimaryAccentColor() {
        return ColorUtils.parseColor(primaryAccent);
    }

    public int getSecondaryAccentColor() {
        return ColorUtils.parseColor(secondaryAccent);
    }

    public int getBlockColor() {
        return ColorUtils.parseColor(block);
    }

    public int getBlockAccentColor() {
        return ColorUtils.parseColor(blockAccent);
    }
}
