/*
 * Applies a ColorPalette's primary and accent colors to one UI target and, depending on gravity,
 * to the window's status or navigation bar. Builder collects the settings and, if no window was
 * given, takes it from an Activity context. It then chooses a palette: an explicit palette first,
 * then a key looked up in an ApplicationInstance's display options, then a primary/accent pair.
 * build creates a colorizer, runs applyTheme once and returns the palette. Toolbar tinting also
 * records a style name on the current ApplicationInstance and sends it in a local broadcast.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ActionProvider
import androidx.core.view.MenuItemCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TintableActionView

import app.structure.IdRes as ICompilerGeneratedIds

class TopBarColorizer {
    companion object

    /**
     * Read only by tintToolbar, to choose between fading and setting the top bar background color.
     */
    var animated = false
    /**
     * Cast to BaseActivity to find the top bar background view, and to Activity to set the task
     * description; other contexts skip both steps.
     */
    var context: Context? = null

    // 48 is Gravity.TOP (status bar side), 80 is Gravity.BOTTOM (navigation bar side)
    var gravity = 0
    /**
     * While this is null, every tinting and window step returns without changing anything.
     */
    var palette: ColorPalette? = null
    /**
     * Only the five types checked in applyTheme are tinted; any other value is ignored, but window
     * styling still runs.
     */
    var target: Any? = null
    /**
     * Required by tintActionMode and applyWindowStyle; both return at once when it is null.
     */
    var window: Window? = null

    /**
     * Dispatches on the runtime type of target, checking the types in order, and then styles the
     * window. Any nonzero gravity reaches applyWindowStyle, but only 48 and 80 change anything
     * there.
     */
    private fun applyTheme() {
        val colorPalette: ColorPalette? = this.palette
        if (colorPalette == null) {
            return
        }
        val target: Any? = this.target
        if (target is ActionMode) {
            tintActionMode(target as ActionMode)
        } else if (target is AppBarLayout) {
            tintAppBar(target as AppBarLayout)
        } else if (target is BottomNavigationView) {
            tintBottomNavigation(target as BottomNavigationView)
        } else if (target is Menu) {
            tintMenu(target as Menu)
        } else if (target is Toolbar) {
            tintToolbar(target as Toolbar)
        }
        if (this.gravity != 0) {
            applyWindowStyle()
        }
    }

    /**
     * Tints each item's icon with the primary accent color. Items whose action view is a
     * TintableActionView also get background, foreground and ripple colors. An empty menu does
     * nothing.
     */
    private fun tintMenu(menu: Menu) {
        val colorPalette: ColorPalette = this.palette ?: return
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val primaryAccentColor: Int = colorPalette.getPrimaryAccentColor()
        var i = 0
        val size: Int = menu.size()
        while (i < size) {
            val item = menu.getItem(i)
            val actionView: View? = item?.actionView
            if (actionView is TintableActionView) {
                actionView.setTintBackgroundColor(primaryColor)
                actionView.setTintForegroundColor(primaryAccentColor)
                // When the accent does not contrast with -1, the ripple is #FFFFFF at 0.2 alpha;
                // otherwise it is #222222 at 0.1 alpha.
                if (!ColorUtils.isContrasting(primaryAccentColor, -1)) {
                    actionView.setRippleColor(
                        ColorUtils.withAlpha(
                            ColorUtils.parseColor("#FFFFFF"),
                            0.2f,
                        ),
                    )
                } else {
                    actionView.setRippleColor(ColorUtils.withAlpha(ColorUtils.parseColor("#222222"), 0.1f))
                }
            }
            // This runs for every item, whether or not it has a tintable action view.
            MenuItemCompat.setIconTintList(
                item,
                ColorStateList.valueOf(primaryAccentColor),
            )
            val actionProvider: ActionProvider? = MenuItemCompat.getActionProvider(item)
            if (actionProvider is TintableMediaRouteActionProvider) {
                (actionProvider as TintableMediaRouteActionProvider).setForegroundColor(primaryAccentColor)
            }
            i++
        }
    }

    /**
     * Without a window the method returns before the menu is tinted, because the action mode bar
     * is looked up in the window's decor view.
     */
    private fun tintActionMode(actionMode: ActionMode) {
        val colorPalette: ColorPalette? = this.palette
        val window: Window? = this.window
        if (colorPalette == null || window == null) {
            return
        }
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val primaryAccentColor: Int = colorPalette.getPrimaryAccentColor()
        tintMenu(
            actionMode.menu,
        )
        if (actionMode.customView is FadingTextView) {
            (actionMode.customView as FadingTextView).setForegroundColor(primaryAccentColor)
        }
        val actionModeBar =
            window.decorView.findViewById<ActionBarContextView?>(androidx.appcompat.R.id.action_mode_bar)
        if (actionModeBar != null) {
            actionModeBar.setBackgroundColor(primaryColor)
            val closeButton =
                actionModeBar.findViewById<ImageView?>(androidx.appcompat.R.id.action_mode_close_button)
            if (closeButton != null) {
                val drawable = closeButton.drawable
                if (drawable != null) {
                    // The drawable is mutated before tinting, so other users of the same drawable
                    // keep their own tint.
                    val mutate = drawable.mutate()
                    DrawableCompat.setTint(mutate, primaryAccentColor)
                    closeButton.setImageDrawable(mutate)
                }
            }
        }
    }

    /**
     * At the top gravity, when a BaseActivity context has a top_bar_background view, that view
     * takes the primary color and the toolbar is made transparent. In every other case, the
     * toolbar itself gets the primary color.
     */
    private fun tintToolbar(toolbar: Toolbar) {
        val colorPalette: ColorPalette = this.palette ?: return
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val baseActivity: BaseActivity? = this.context as? BaseActivity
        val topBarBackground: View? =
            baseActivity?.findViewById(ICompilerGeneratedIds.top_bar_background)
        if (this.gravity != 48 || topBarBackground == null) {
            toolbar.setBackgroundColor(primaryColor)
        } else {
            // The separate top bar background view carries the color, so the toolbar stays transparent
            toolbar.setBackgroundColor(0)
            if (this.animated) {
                // The fade starts from the view's current color. If its background is not a
                // ColorDrawable it starts from 0, so it fades in from transparent to the primary
                // color over 300 ms.
                val colorDrawable: ColorDrawable? = topBarBackground.background as? ColorDrawable
                val color: Int = if (colorDrawable != null) colorDrawable.color else 0
                val colorAnimator: ValueAnimator = ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    color,
                    primaryColor,
                )
                colorAnimator.setDuration(300L)
                colorAnimator.addUpdateListener { animator ->
                    topBarBackground.setBackgroundColor(animator.animatedValue as Int)
                }
                colorAnimator.start()
            } else {
                topBarBackground.setBackgroundColor(primaryColor)
            }
        }
        tintToolbarIcons(toolbar)
        // Only the toolbar path records and broadcasts the top bar style; the app bar, bottom
        // navigation, menu and action mode paths do not.
        broadcastStyle()
    }

    /**
     * The AppBarLayout must contain a collapsing_toolbar view that is a CollapsingToolbarLayout;
     * otherwise the cast throws before any color is applied.
     */
    private fun tintAppBar(appBarLayout: AppBarLayout) {
        val colorPalette: ColorPalette? = this.palette
        if (colorPalette == null) {
            return
        }
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val collapsingToolbarView: View? =
            appBarLayout.findViewById(ICompilerGeneratedIds.collapsing_toolbar)
        val collapsingToolbar: com.google.android.material.appbar.CollapsingToolbarLayout =
            collapsingToolbarView as CollapsingToolbarLayout
        // A primary color of 0 removes the scrim drawable instead of setting a zero scrim color.
        if (primaryColor != 0) {
            collapsingToolbar.setContentScrimColor(primaryColor)
        } else {
            collapsingToolbar.setContentScrim(null)
        }
        appBarLayout.setBackgroundColor(primaryColor)
        val toolbar: Toolbar? = appBarLayout.findViewById(ICompilerGeneratedIds.toolbar)
        if (toolbar != null) {
            // Only the icons of the inner toolbar are tinted; its background is left to the app
            // bar.
            tintToolbarIcons(toolbar)
        }
    }

    /**
     * The icons and item text share one ColorStateList, and the bar background gets the primary
     * color.
     */
    private fun tintBottomNavigation(bottomNavigationView: BottomNavigationView) {
        val colorPalette: ColorPalette? = this.palette
        if (colorPalette == null) {
            return
        }
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val colors = intArrayOf(
            colorPalette.getPrimaryAccentColor(),
            colorPalette.getSecondaryAccentColor(),
        )
        // The first state set that matches wins. Checked items get the primary accent color, and
        // items matching the second state set get the secondary accent color.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-16842912),
            ),
            colors,
        )
        bottomNavigationView.setItemIconTintList(colorStateList)
        bottomNavigationView.setItemTextColor(colorStateList)
        bottomNavigationView.setBackgroundColor(primaryColor)
    }

    /**
     * Tints the title view, the menu and the overflow icon in every case. The navigation icon is
     * tinted only at the top gravity.
     */
    private fun tintToolbarIcons(toolbar: Toolbar) {
        val colorPalette: ColorPalette = this.palette ?: return
        val primaryAccentColor: Int = colorPalette.getPrimaryAccentColor()
        val titleView: FadingTextView? =
            toolbar.findViewById(Constants.ACTIONBAR_TITLE_ID)
        if (titleView != null) {
            titleView.setForegroundColor(primaryAccentColor)
        }
        if (toolbar.menu != null) {
            tintMenu(
                toolbar.menu,
            )
        }
        val overflowIcon: Drawable? = toolbar.overflowIcon
        if (overflowIcon != null) {
            val mutate: Drawable = overflowIcon.mutate()
            DrawableCompat.setTint(mutate, primaryAccentColor)
            // The mutated drawable is assigned back because the toolbar may hand out a different
            // instance from the one it displays.
            toolbar.overflowIcon = mutate
        }
        if (this.gravity == 48) {
            val navigationIcon: Drawable? = toolbar.navigationIcon
            if (navigationIcon != null) {
                val navigationIconDrawable: Drawable = navigationIcon.mutate()
                DrawableCompat.setTint(navigationIconDrawable, primaryAccentColor)
                toolbar.navigationIcon = navigationIconDrawable
            }
        }
    }

    /**
     * isDarkStyle uses the same contrast test against -1 as tintMenu and broadcastStyle, so all
     * three agree on whether the bar is dark.
     */
    @Suppress("DEPRECATION")
    private fun applyWindowStyle() {
        val colorPalette: ColorPalette? = this.palette
        val window: Window? = this.window
        if (colorPalette == null || window == null) {
            return
        }
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val isDarkStyle: Boolean = !ColorUtils.isContrasting(
            colorPalette.getPrimaryAccentColor(),
            -1,
        )
        // On S and later, setSystemBarsAppearance sets the masked bits to the given value: 0
        // clears them for a dark style, and the mask value sets them for a light style. Earlier
        // versions add or clear the light status bar flag in systemUiVisibility instead.
        if (this.gravity == 48) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= Build.VERSION_CODES.S) {
                if (isDarkStyle) {
                    val windowInsetsController: WindowInsetsController? =
                        window.decorView.windowInsetsController
                    if (windowInsetsController != null) {
                        windowInsetsController.setSystemBarsAppearance(
                            0,
                            8,
                        )
                    }
                } else {
                    val windowInsetsController: WindowInsetsController? =
                        window.decorView.windowInsetsController
                    if (windowInsetsController != null) {
                        windowInsetsController.setSystemBarsAppearance(
                            8,
                            8,
                        )
                    }
                }
            } else {
                val systemUiVisibility: Int = window.decorView.systemUiVisibility
                window.decorView.systemUiVisibility =
                    if (isDarkStyle) systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() else systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            val baseActivity: BaseActivity? = this.context as? BaseActivity
            // If the top bar background view exists, the status bar stays transparent so that view
            // shows behind it. Otherwise the status bar takes the primary color.
            if ((baseActivity?.findViewById<View?>(ICompilerGeneratedIds.top_bar_background)) != null) {
                window.setStatusBarColor(0)
            } else {
                window.setStatusBarColor(primaryColor)
            }
            // The translucent status flag is cleared only below S.
            if (sdkInt < Build.VERSION_CODES.S) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            // The flag lets the window draw the system bar backgrounds; setStatusBarColor has no
            // effect without it.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // A colored bar gets an opaque white window background; a transparent one removes the
            // background.
            window.setBackgroundDrawable(
                if ((primaryColor != 0)) ColorDrawable(Color.WHITE) else null,
            )
            // The recents entry is colored with the primary color. P and later pass 0 as the icon
            // resource; older versions pass a null icon.
            val activity: Activity? = this.context as? Activity
            if (activity != null) {
                if (sdkInt >= Build.VERSION_CODES.P) {
                    activity.setTaskDescription(
                        ActivityManager.TaskDescription(
                            "Example Church",
                            0,
                            primaryColor,
                        ),
                    )
                } else {
                    activity.setTaskDescription(
                        ActivityManager.TaskDescription("Example Church", null, primaryColor),
                    )
                }
            }
        } else if (this.gravity == 80) {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= Build.VERSION_CODES.O) {
                window.setNavigationBarColor(primaryColor)
                if (sdkInt >= Build.VERSION_CODES.S) {
                    if (isDarkStyle) {
                        val windowInsetsController: WindowInsetsController? =
                            window.decorView.windowInsetsController
                        if (windowInsetsController != null) {
                            windowInsetsController.setSystemBarsAppearance(
                                0,
                                16,
                            )
                        }
                    } else {
                        val windowInsetsController: WindowInsetsController? =
                            window.decorView.windowInsetsController
                        if (windowInsetsController != null) {
                            windowInsetsController.setSystemBarsAppearance(
                                16,
                                16,
                            )
                        }
                    }
                } else {
                    val systemUiVisibility: Int = window.decorView.systemUiVisibility
                    window.decorView.systemUiVisibility =
                        if (isDarkStyle) systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv() else systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }
        }
    }

    /**
     * Maps the palette to one of four style names. For example, a primary of 0 with an accent that
     * does not contrast with -1 gives "transparentOnDark", and a nonzero primary with a
     * contrasting accent gives "light".
     */
    private fun broadcastStyle() {
        val colorPalette: ColorPalette = this.palette ?: return
        val primaryColor: Int = colorPalette.getPrimaryColor()
        val isDarkStyle: Boolean = !ColorUtils.isContrasting(
            colorPalette.getPrimaryAccentColor(),
            -1,
        )
        val str: String
        if (primaryColor == 0) {
            if (isDarkStyle) {
                str = "transparentOnDark"
            } else {
                str = "transparentOnLight"
            }
        } else if (isDarkStyle) {
            str = "dark"
        } else {
            str = "light"
        }
        // The style is stored on the instance before the broadcast, so receivers that read the
        // instance see the new value.
        ApplicationInstance.getCurrentInstance().primaryTopBarStyle = str
        val intent = Intent("TopBarStyleChanged")
        intent.putExtra("style", str)
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .sendBroadcast(
                intent,
            )
    }

    /**
     * Each setter returns the same Builder for chaining. Nothing is applied until build.
     */
    class Builder(private val context: Context?) {
        private var animated = false
        private var gravity: Int = 0
        private var palette: ColorPalette? = null
        private var paletteKey: String? = null
        private var primaryAccentColor: Int? = null
        private var primaryColor: Int? = null
        private var target: Any? = null
        private var window: Window? = null

        /**
         * Uses the instance associated with an Activity context, or else the theming instance. It
         * returns null when there is no key, no instance or no display options. Display options
         * are prepared and validated before the lookup.
         */
        private fun resolvePalette(): ColorPalette? {
            val key: String = this.paletteKey ?: return null
            val context: Context? = this.context
            val activity: Activity? = context as? Activity
            var associatedInstance: ApplicationInstance? =
                if (activity != null) AppUtil.getAssociatedInstance(activity) else null
            if (associatedInstance == null) {
                associatedInstance = ApplicationInstance.getInstanceForTheming()
            }
            if (associatedInstance == null) {
                return null
            }
            val displayOptions: DisplayOptions? = associatedInstance.displayOptions
            displayOptions?.ensureColorPalettes()
            displayOptions?.validate()
            return if (displayOptions != null) displayOptions.getPalette(key) else null
        }

        /**
         * An explicitly set window takes precedence over the Activity's own window.
         */
        private fun resolveWindow(): Window? {
            val window: Window? = this.window
            if (window != null) {
                return window
            }
            val activity: Activity? = this.context as? Activity
            return activity?.getWindow()
        }

        fun setGravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun setAnimated(animated: Boolean): Builder {
            this.animated = animated
            return this
        }

        fun setPrimaryColor(primaryColor: Int?): Builder {
            this.primaryColor = primaryColor
            return this
        }

        fun setPrimaryAccentColor(primaryAccentColor: Int?): Builder {
            this.primaryAccentColor = primaryAccentColor
            return this
        }

        fun setPalette(palette: ColorPalette?): Builder {
            this.palette = palette
            return this
        }

        fun setPaletteKey(paletteKey: String?): Builder {
            this.paletteKey = paletteKey
            return this
        }

        fun setTarget(target: Any?): Builder {
            this.target = target
            return this
        }

        fun setWindow(window: Window?): Builder {
            this.window = window
            return this
        }

        /**
         * Palette precedence is an explicit palette, then the key, then the color pair. If a key
         * is set but cannot be resolved, the palette stays null and the colors are ignored. The
         * pair is used only when both colors are non-null, and each is stored as hex text. With no
         * palette, applyTheme does nothing and the result is null.
         */
        fun build(): ColorPalette? {
            val colorizer: TopBarColorizer = TopBarColorizer()
            colorizer.animated = this.animated
            colorizer.context = this.context
            colorizer.gravity = this.gravity
            colorizer.target = this.target
            colorizer.window = resolveWindow()
            val colorPalette: ColorPalette? = this.palette
            if (colorPalette != null) {
                colorizer.palette = colorPalette
            } else if (this.paletteKey != null) {
                colorizer.palette = resolvePalette()
            } else {
                val primary: Int? = this.primaryColor
                val accent: Int? = this.primaryAccentColor
                if (primary != null && accent != null) {
                    val colorPalette: ColorPalette = ColorPalette()
                    colorPalette.primary = ColorUtils.toHexColor(primary)
                    colorPalette.primaryAccent = ColorUtils.toHexColor(accent)
                    colorizer.palette = colorPalette
                }
            }
            colorizer.applyTheme()
            return colorizer.palette
        }
    }
}
