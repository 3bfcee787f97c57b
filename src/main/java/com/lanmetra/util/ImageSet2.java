package com.lanmetra.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Images of a feed item by kind, each kind in up to four variants: NONE (phone), DOUBLE (phone,
 * double density), IPAD (tablet) and IPADDOUBLE (tablet, double density). Reading a kind gives the
 * variant that fits this device best, falling back to the nearest variant that has images.
 */
public class ImageSet2 {

    public enum ImageVariant {
        NONE, DOUBLE, IPAD, IPADDOUBLE
    }

    public enum ImageKind {
        IMAGES, IMAGE, ICON, POSTERIMAGE, ALBUMART
    }

    /**
     * Kinds and variants are created on first write, so a present list may be empty, e.g. after
     * setUrl with null.
     */
    private final EnumMap<ImageKind, EnumMap<ImageVariant, List<URL>>> images = new EnumMap<>(ImageKind.class);

    /**
     * Adds a url to the kind's variant; null is ignored.
     */
    public void addUrl(ImageVariant variant, ImageKind kind, URL url) {
        if (url != null) {
            getList(variant, kind).add(url);
        }
    }

    /**
     * Replaces the kind's variant with the url; null empties it.
     */
    public void setUrl(ImageVariant variant, ImageKind kind, URL url) {
        // Creates the entry even for a null url; getImages and hasImages skip the empty list it
        // leaves.
        List<URL> list = getList(variant, kind);
        list.clear();
        addUrl(variant, kind, url);
    }

    /**
     * Adds copies of the urls, so the caller may reuse its list.
     */
    public void addImages(ImageVariant variant, ImageKind kind, List<URL> urls) {
        if (urls != null) {
            for (URL url : urls) {
                addUrl(variant, kind, url);
            }
        }
    }

    /**
     * The images of the variant that fits this device best among those that have any.
     *
     * @return The urls, empty when the kind has none.
     */
    public List<URL> getImages(ImageKind kind) {
        EnumMap<ImageVariant, List<URL>> variants = images.get(kind);
        if (variants != null) {
            // The first non-empty variant wins and variants are not merged: a dense phone with
            // only IPAD images gets those.
            for (ImageVariant variant : getPreferredVariants()) {
                List<URL> list = variants.get(variant);
                if (list != null && !list.isEmpty()) {
                    // A copy, so callers cannot change the stored list.
                    return new ArrayList<>(list);
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * @return The first url of the best fitting variant, or null when the kind has none.
     */
    public URL getUrl(ImageKind kind) {
        List<URL> list = getImages(kind);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasImages() {
        for (EnumMap<ImageVariant, List<URL>> variants : images.values()) {
            for (List<URL> list : variants.values()) {
                // Empty lists left by setUrl(null) do not count.
                if (!list.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        images.clear();
    }

    private List<URL> getList(ImageVariant variant, ImageKind kind) {
        EnumMap<ImageVariant, List<URL>> variants = images.get(kind);
        if (variants == null) {
            variants = new EnumMap<>(ImageVariant.class);
            images.put(kind, variants);
        }
        List<URL> list = variants.get(variant);
        if (list == null) {
            list = new ArrayList<>();
            variants.put(variant, list);
        }
        return list;
    }

    /**
     * Variants in the order they fit this device: its own form factor first, at its density
     * (double above 1x, where a larger image scaled down looks better than a smaller one scaled
     * up), then the other density, then the other form factor.
     */
    private static ImageVariant[] getPreferredVariants() {
        boolean tablet = DeviceUtils.isTablet();
        // Density 1.0 and below is single; 1.5 already counts as double.
        boolean dense = DeviceUtils.getDisplayMetrics().density > 1.0f;
        if (tablet) {
            return dense
                    ? new ImageVariant[]{ImageVariant.IPADDOUBLE, ImageVariant.IPAD, ImageVariant.DOUBLE, ImageVariant.NONE}
                    : new ImageVariant[]{ImageVariant.IPAD, ImageVariant.IPADDOUBLE, ImageVariant.NONE, ImageVariant.DOUBLE};
        }
        return dense
                ? new ImageVariant[]{ImageVariant.DOUBLE, ImageVariant.NONE, ImageVariant.IPADDOUBLE, ImageVariant.IPAD}
                : new ImageVariant[]{ImageVariant.NONE, ImageVariant.DOUBLE, ImageVariant.IPAD, ImageVariant.IPADDOUBLE};
    }
}
