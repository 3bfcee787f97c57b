package com.lanmetra.thechurchapp.dataObjects;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The app's display options from the setup feed's "displayOptions": whether the top and bottom
 * bars show, and the colour palettes by key ("theme", "topBar", "bottomBar", "brand",
 * "brandableElements").
 *
 * Palettes the feed leaves out follow others: theme is the light theme palette, topBar, bottomBar
 * and brand are the theme palette, and brandableElements is the brand palette itself. Within a
 * palette, a colour left out is the theme's colour (the light theme's for the theme palette).
 */
public class DisplayOptions {

    public enum Style {
        /**
         * The feed's lower-case names map to these values.
         */
        @SerializedName("rows") Rows,
        @SerializedName("grid") Grid,
        @SerializedName("stacked") Stacked
    }

    private static final String PALETTE_THEME = "theme";
    private static final String PALETTE_TOP_BAR = "topBar";
    private static final String PALETTE_BOTTOM_BAR = "bottomBar";
    private static final String PALETTE_BRAND = "brand";
    private static final String PALETTE_BRANDABLE_ELEMENTS = "brandableElements";

    /**
     * Defaults to true, and parseJson keeps it when the key is left out, so the bar then shows.
     */
    @Expose
    public boolean showTopBar = true;
    @Expose
    public boolean showBottomBar = true;
    /**
     * Null until the JSON gives palettes or ensureColorPalettes makes the map.
     */
    @Expose
    public HashMap<String, ColorPalette> colorPalettes = null;

    /**
     * Dark text on white. A new palette each call.
     */
    public static ColorPalette getLightThemePalette() {
        return createPalette("#FFFFFF", "#000000", "#8A8A8A", "#F2F2F2", "#8A8A8A");
    }

    /**
     * Light text on black. A new palette each call.
     */
    public static ColorPalette getDarkThemePalette() {
        return createPalette("#000000", "#FFFFFF", "#AEAEB2", "#2C2C2E", "#AEAEB2");
    }

    private static ColorPalette createPalette(String primary, String primaryAccent, String secondaryAccent, String block, String blockAccent) {
        ColorPalette palette = new ColorPalette();
        palette.primary = primary;
        palette.primaryAccent = primaryAccent;
        palette.secondaryAccent = secondaryAccent;
        palette.block = block;
        palette.blockAccent = blockAccent;
        return palette;
    }

    /**
     * Fills this object in place from the JSON; keys the JSON leaves out keep their values.
     */
    public void parseJson(String json) {
        final DisplayOptions target = this;
        // Only @Expose fields are read. The InstanceCreator hands Gson this object, so Gson writes
        // into it; the returned object is this same instance.
        new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
                    @Override
                    public DisplayOptions createInstance(Type type) {
                        return target;
                    }
                }).create().fromJson(json, getClass());
    }

    /**
     * Null when there is no palette for the key.
     */
    public ColorPalette getPalette(String key) {
        return colorPalettes != null ? colorPalettes.get(key) : null;
    }

    /**
     * Gives every palette key a palette, following the rules above.
     */
    public void ensureColorPalettes() {
        if (colorPalettes == null) {
            colorPalettes = new HashMap<String, ColorPalette>();
        }
        // A key present with a JSON null also reads as null and is replaced.
        if (colorPalettes.get(PALETTE_THEME) == null) {
            colorPalettes.put(PALETTE_THEME, getLightThemePalette());
        }
        ColorPalette theme = colorPalettes.get(PALETTE_THEME);
        // Shared, not copied: a topBar, bottomBar or brand left out is the theme object itself, so
        // a change to one shows in all.
        putIfMissing(PALETTE_TOP_BAR, theme);
        putIfMissing(PALETTE_BOTTOM_BAR, theme);
        putIfMissing(PALETTE_BRAND, theme);
        // Runs after brand is set, so brandableElements gets the feed's brand or, failing that,
        // the theme.
        putIfMissing(PALETTE_BRANDABLE_ELEMENTS, colorPalettes.get(PALETTE_BRAND));
    }

    private void putIfMissing(String key, ColorPalette palette) {
        if (colorPalettes.get(key) == null) {
            colorPalettes.put(key, palette);
        }
    }

    /**
     * Ensures the palettes, then fills the colours they leave out.
     */
    public void validate() {
        ensureColorPalettes();
        ColorPalette theme = colorPalettes.get(PALETTE_THEME);
        // The theme is filled first, so every palette below takes gaps from a complete theme.
        fillMissingColors(theme, getLightThemePalette());
        // Includes the theme itself, which fills from itself and stays as it is.
        for (ColorPalette palette : colorPalettes.values()) {
            fillMissingColors(palette, theme);
        }
    }

    private static void fillMissingColors(ColorPalette palette, ColorPalette from) {
        if (palette == null) {
            return;
        }
        // TextUtils.isEmpty counts both null and zero-length as left out.
        palette.primary = TextUtils.isEmpty(palette.primary) ? from.primary : palette.primary;
        palette.primaryAccent = TextUtils.isEmpty(palette.primaryAccent) ? from.primaryAccent : palette.primaryAccent;
        palette.secondaryAccent = TextUtils.isEmpty(palette.secondaryAccent) ? from.secondaryAccent : palette.secondaryAccent;
        palette.block = TextUtils.isEmpty(palette.block) ? from.block : palette.block;
        palette.blockAccent = TextUtils.isEmpty(palette.blockAccent) ? from.blockAccent : palette.blockAccent;
    }

    /**
     * Whether the palette is the brand palette itself, as brandableElements is when the feed
     * gives it no palette of its own.
     */
    public boolean isBrandPalette(ColorPalette palette) {
        // Compares identity, not colours: a feed's own brandableElements palette with the same
        // colours is not the brand palette.
        return palette != null && palette == getPalette(PALETTE_BRAND);
    }

    /**
     * Makes the theme palette the light theme palette.
     */
    public void applyLightTheme() {
        if (colorPalettes == null) {
            colorPalettes = new HashMap<String, ColorPalette>();
        }
        // Replaces only the theme entry. Palettes that shared the old theme object keep that old
        // object.
        colorPalettes.put(PALETTE_THEME, getLightThemePalette());
    }
}
