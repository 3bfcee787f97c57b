// Stand-in for ExifInfo of uCrop (com.yalantis.ucrop.model.ExifInfo; uCrop is not on the registries
// served here): the EXIF data of a loaded image. The app's code names it only as a parameter type,
// in app.callbacks.BitmapCallback.
package com.yalantis.ucrop.model;

/**
 * Empty here, unlike uCrop's, which holds orientation, degrees and translation.
 */
public class ExifInfo {
}
