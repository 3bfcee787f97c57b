/*
 * Checks how ImageSet2 picks an image URL for the screen, with Robolectric qualifiers setting the
 * smallest width and the density. getUrl should return the variant that fits that screen and fall
 * back through the other variants as their URLs are set to null. It also checks that a list passed
 * to addImages stays whole after the caller clears it, and that clear leaves no images.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSet2Test {

    /**
     * Every ImageVariant gets an IMAGE URL that ends in the variant's name, so the returned URL
     * shows which variant was chosen; for example, DOUBLE gives a URL ending in /DOUBLE.
     */
    private static ImageSet2 allVariants() throws Exception {
        ImageSet2 set = new ImageSet2();
        for (ImageSet2.ImageVariant variant : ImageSet2.ImageVariant.values()) {
            set.setUrl(variant, ImageSet2.ImageKind.IMAGE, new URL("https://example.org/" + variant));
        }
        return set;
    }

    /** A dense phone takes the double image, falling back to the plain one, then to tablet ones. */
    @Test
    @Config(qualifiers = "sw360dp-xhdpi")
    public void densePhoneChoosesDouble() throws Exception {
        ImageSet2 set = allVariants();
        assertEquals("https://example.org/DOUBLE", set.getUrl(ImageSet2.ImageKind.IMAGE).toString());

        // Setting a variant's URL to null removes it, so getUrl has to move on to its next choice.
        set.setUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, null);
        assertEquals("https://example.org/NONE", set.getUrl(ImageSet2.ImageKind.IMAGE).toString());

        set.setUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, null);
        assertEquals("https://example.org/IPADDOUBLE", set.getUrl(ImageSet2.ImageKind.IMAGE).toString());
        // Only the IMAGE kind was filled in, so no variant has an ICON URL.
        assertNull(set.getUrl(ImageSet2.ImageKind.ICON));
    }

    /** A 1x tablet takes the tablet image; lists are copied, so the parser may reuse its own. */
    @Test
    @Config(qualifiers = "sw600dp-mdpi")
    public void plainTabletChoosesIpadAndKeepsLists() throws Exception {
        assertEquals("https://example.org/IPAD", allVariants().getUrl(ImageSet2.ImageKind.IMAGE).toString());

        ImageSet2 set = new ImageSet2();
        List<URL> banners = new ArrayList<>(Arrays.asList(new URL("https://example.org/a"), new URL("https://example.org/b")));
        set.addImages(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGES, banners);
        banners.clear();
        assertEquals(2, set.getImages(ImageSet2.ImageKind.IMAGES).size());

        // After clear, no kind has any image left, including the IMAGES list added above.
        set.clear();
        assertFalse(set.hasImages());
    }
}
