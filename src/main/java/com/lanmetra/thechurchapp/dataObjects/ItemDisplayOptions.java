package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How each cell of a list or grid shows its item: where the text goes, the indicator's
 * width-to-height ratio and shadow, and the widest a cell may be (in dp).
 */
public class ItemDisplayOptions {

    public enum TextPosition {
        @SerializedName("below") Below,
        @SerializedName("overlay") Overlay,
        @SerializedName("none") None
    }

    @Expose
    public TextPosition textPosition = TextPosition.Below;
    @Expose
    public float indicatorAspectRatio = 1;
    @Expose
    public boolean indicatorShadowEnabled = true;
    /** In dp; 0 until set, when ListDisplayOptions.validate() gives the style's default. */
    @Expose
    public int maxWidth = 0;

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null.
        if (!(o instanceof ItemDisplayOptions)) {
            return false;
        }
        ItemDisplayOptions other = (ItemDisplayOptions) o;
        return textPosition == other.textPosition && indicatorAspectRatio == other.indicatorAspectRatio
                && indicatorShadowEnabled == other.indicatorShadowEnabled && maxWidth == other.maxWidth;
    }

    @Override
    public int hashCode() {
        // The shadow flag is left out of the hash. Objects that are equal still hash alike, since
        // equals checks every field used here.
        return ((textPosition != null ? textPosition.hashCode() : 0) * 31 + Float.floatToIntBits(indicatorAspectRatio)) * 31 + maxWidth;
    }
}
