package com.lanmetra.thechurchapp.dataObjects;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.ImageSet2;

import java.net.URL;
import java.util.ArrayList;

/**
 * The sizes of one image (a JSON array of image specs), each with its width, an optional key
 * naming a variant ("title", "icon_circle"...), an average color and a local cache key.
 *
 * The optimal spec for a requested size is the narrowest one at least that wide, or the widest
 * one when none is wide enough; a negative width asks for the widest. The requested size is the
 * larger of width and height, as specs carry widths only. Only specs whose key equals the desired
 * key take part (a null or empty desired key takes the specs without a key).
 */
public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

    public static class ImageSpec {
        @Expose
        public URL url;
        @Expose
        public int width;
        @Expose
        public String key;
        @Expose
        public String color;
        @Expose
        @SerializedName("assetKey")
        public String imageCacheKey;
    }

    /**
     * The kind's images of the legacy set, in the variant that fits this device. Legacy sets carry
     * no widths, so the specs have width 0 and the first image is the optimal one for any size.
     */
    public static ImageSet CreateFromLegacyResourceSet(ImageSet2 legacySet, ImageSet2.ImageKind kind) {
        ImageSet imageSet = new ImageSet();
        for (URL url : legacySet.getImages(kind)) {
            // Width 0 and no key for every spec. A size above 0 fits none, so the widest is taken,
            // and ties keep the first.
            imageSet.addItem(url, 0, null);
        }
        return imageSet;
    }

    public void addItem(URL url, int width, String key) {
        ImageSpec spec = new ImageSpec();
        spec.url = url;
        spec.width = width;
        spec.key = key;
        add(spec);
    }

    /**
     * Null when no spec has the desired key.
     */
    public ImageSpec getOptimalImageSpec(int width, int height, String desiredKey) {
        return findOptimal(width, height, desiredKey, false, false);
    }

    /**
     * The URL of the optimal spec among those that have one.
     */
    public URL getOptimalUrl(int width, int height, String desiredKey) {
        ImageSpec spec = findOptimal(width, height, desiredKey, true, false);
        return spec != null ? spec.url : null;
    }

    public String getOptimalUrlString(int width, int height, String desiredKey) {
        URL url = getOptimalUrl(width, height, desiredKey);
        return url != null ? url.toString() : null;
    }

    /**
     * The cache key of the optimal spec among those that have one.
     */
    public String getOptimalKey(int width, int height, String desiredKey) {
        ImageSpec spec = findOptimal(width, height, desiredKey, false, true);
        return spec != null ? spec.imageCacheKey : null;
    }

    private ImageSpec findOptimal(int width, int height, String desiredKey, boolean needsUrl, boolean needsCacheKey) {
        // e.g. 300x500 asks for a spec at least 500 wide.
        int size = Math.max(width, height);
        ImageSpec narrowestFit = null;
        ImageSpec widest = null;

        for (ImageSpec spec : this) {
            // Specs lacking the URL or cache key asked for are skipped, so the URL and key lookups
            // may pick another spec than getOptimalImageSpec.
            if (spec == null || !keyMatches(spec.key, desiredKey)
                    || needsUrl && spec.url == null || needsCacheKey && spec.imageCacheKey == null) {
                continue;
            }
            // Strict >, so the first of equally wide specs is kept.
            if (widest == null || spec.width > widest.width) {
                widest = spec;
            }
            // A negative width never fits, so the widest is returned. With widths 100, 400 and
            // 800, size 300 gives 400 and size 900 gives 800.
            if (width >= 0 && spec.width >= size && (narrowestFit == null || spec.width < narrowestFit.width)) {
                narrowestFit = spec;
            }
        }

        // Null only when no spec passed the checks above.
        return narrowestFit != null ? narrowestFit : widest;
    }

    private static boolean keyMatches(String key, String desiredKey) {
        // A null and an empty desired key act the same, and a spec with an empty key counts as
        // having none.
        return TextUtils.isEmpty(desiredKey) ? TextUtils.isEmpty(key) : desiredKey.equals(key);
    }
}
