package com.lanmetra.thechurchapp.dataObjects;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageSet2;

import java.net.URL;

/**
 * One item of a header (a banner, a featured page, the settings icon header): a title, a
 * subtitle and an image, from a JSON image set or, for XML feeds, a legacy image set.
 */
public class HeaderItem {
    @Expose
    public String title;
    @Expose
    public String subtitle;
    @Expose
    public ImageSet images;
    public ImageSet2 imageResourceSet;
    private NavigationHandler navigationHandler;

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public String getName() {
        return title;
    }

    public boolean getHasSubtitle() {
        return !TextUtils.isEmpty(subtitle);
    }

    /**
     * The image for the given width (negative for the largest), or else the legacy set's image,
     * or null.
     */
    public URL getImageUrl(int size) {
        // A JSON image set wins even when it gives no URL; the legacy set is read only when images
        // is null.
        if (images != null) {
            // Height 0, so only the width counts; the null key takes only specs without a key.
            return images.getOptimalUrl(size, 0, null);
        }
        return imageResourceSet != null ? imageResourceSet.getUrl(ImageSet2.ImageKind.IMAGE) : null;
    }
}
