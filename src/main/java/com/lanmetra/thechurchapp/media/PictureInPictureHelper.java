package com.lanmetra.thechurchapp.media;

import android.app.PictureInPictureParams;
import android.util.Rational;

/**
 * Picture-in-picture parameters for the now-playing screen: a 16:9 window, as video plays.
 */
public class PictureInPictureHelper {
    public static PictureInPictureParams.Builder paramsBuilder() {
        // 16:9 matches widescreen video. The builder is returned unbuilt so callers can set more
        // before build().
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
    }
}
