package app.callbacks;

import android.graphics.Bitmap;

/**
 * A listener for bitmap load results.
 */
public interface BitmapCallback {

    /**
     * Fired when a bitmap has been loaded.
     */
    void onBitmapLoaded(Bitmap bitmap, com.yalantis.ucrop.model.ExifInfo source, String uri, String filePath);

    /**
     * Fired when a bitmap fails to load.
     */
    void onFailure(Exception e);

}
