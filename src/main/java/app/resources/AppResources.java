/*
 * Holds one public static int field that any code can reassign.
 */
package app.resources;

public abstract class AppResources {
    public static int allowed_media_browser_callers = 2132148224;
}
