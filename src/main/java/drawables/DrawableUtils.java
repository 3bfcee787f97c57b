package drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class DrawableUtils {

    /**
     * Loads a drawable resource, vector drawables included.
     *
     * @return The drawable, or null when the resource can't be loaded.
     */
    public static Drawable getDrawable(Context context, int resId) {
        try {
            return AppCompatResources.getDrawable(context, resId);
        } catch (Resources.NotFoundException e) {
            // An unknown or unreadable resource id throws NotFoundException here; it becomes the
            // null the doc promises.
            return null;
        }
    }
}
