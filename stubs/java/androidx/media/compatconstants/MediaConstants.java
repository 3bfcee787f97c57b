// Stand-in for the two constants of androidx.media:media 1.3+'s androidx.media.utils.MediaConstants
// that the car media root uses; only media 1.2.1 is served here, whose MediaConstants lacks them.
// Values as Android Auto reads them.
package androidx.media.compatconstants;

public final class MediaConstants {
    public static final String BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    public static final int DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM = 1;

    private MediaConstants() {
    }
}
