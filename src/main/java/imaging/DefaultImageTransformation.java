package imaging;

import com.bumptech.glide.load.resource.bitmap.CenterInside;

/**
 * The transformation every image request gets by default (set by TCAGlideModule): a bitmap larger
 * than the requested size is scaled down to fit inside it, keeping its aspect ratio; a smaller one
 * is left as it is, so no image is enlarged.
 */
public class DefaultImageTransformation extends CenterInside {
}
