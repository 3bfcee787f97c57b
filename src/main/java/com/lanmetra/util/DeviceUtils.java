package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;
import java.util.TimeZone;

/** What the app needs to know about the device and its display. */
public class DeviceUtils {

    /** Smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /** True when the device runs in car mode (Android Auto, a car's display), sent as platform "car". */
    public static boolean isCarMode = (Resources.getSystem().getConfiguration().uiMode
            & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_CAR;

    /** The configuration the last layout check saw: orientation and screen size in dp. */
    private static String lastLayout;

    public static DisplayMetrics getDisplayMetrics() {
        // System resources: the whole display's metrics, not an app window's.
        return Resources.getSystem().getDisplayMetrics();
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /** The screen's density in dots per inch. */
    public static int getDisplayDensity() {
        return getDisplayMetrics().densityDpi;
    }

    /** "widthxheight" in pixels, e.g. "1080x2340". */
    public static String getResolution() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** The size in pixels images are asked for: the screen's shorter side. */
    public static int getPreferredImageSize() {
        DisplayMetrics metrics = getDisplayMetrics();
        // The shorter side, so the size stays the same in both orientations.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isTablet() {
        return isTablet(Resources.getSystem().getConfiguration());
    }

    public static boolean isTablet(Context context) {
        return isTablet(context.getResources().getConfiguration());
    }

    private static boolean isTablet(Configuration configuration) {
        // smallestScreenWidthDp ignores orientation, so a device stays a tablet or a phone when
        // rotated.
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /** "tablet" or "phone". */
    public static String getDeviceType() {
        return isTablet() ? "tablet" : "phone";
    }

    /** True when the window is narrower than 600dp, the compact width class (phones upright). */
    public static boolean isCompact() {
        // screenWidthDp follows orientation, so a phone on its side can be wider than 600dp and
        // not compact while still not a tablet.
        return Resources.getSystem().getConfiguration().screenWidthDp < TABLET_MIN_WIDTH_DP;
    }

    /** True when an area is wider than it is high. */
    public static boolean isWideDisplay(int width, int height) {
        return width > height;
    }

    /** The device's offset from UTC now, as signed hours and minutes, e.g. "+01:00" or "-05:30". */
    public static String getTimezoneOffset() {
        // E.g. -330 minutes gives "-05:30". The sign is written once, and hours and minutes use
        // the absolute value. Locale.US keeps the digits ASCII.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * True when the activity's layout configuration (orientation, screen size) differs from the
     * one seen at the previous call, so views built for the old one must be built again.
     */
    public static boolean hasLayoutChanged(Activity activity) {
        if (activity == null) {
            return false;
        }
        Configuration c = activity.getResources().getConfiguration();
        String layout = c.orientation + ":" + c.screenWidthDp + "x" + c.screenHeightDp;
        // The first call only records the layout and returns false. The state is static, so it is
        // shared by all activities.
        boolean changed = lastLayout != null && !lastLayout.equals(layout);
        lastLayout = layout;
        return changed;
    }

    /** The space the system bars take at each edge of the window that holds the view. */
    public static Rect getSystemUIInsets(View view) {
        // Root insets are null for a view not attached to a window. An empty Rect then means no
        // bars.
        WindowInsetsCompat insets = view != null ? ViewCompat.getRootWindowInsets(view) : null;
        if (insets == null) {
            return new Rect();
        }
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        return new Rect(bars.left, bars.top, bars.right, bars.bottom);
    }
}
