/*
 * Sets up a full-screen dialog whose window draws under transparent status and navigation bars,
 * and, unless told to hide the bottom bar, passes the window to TopBarColorizer with the
 * bottom-bar palette.
 */
package com.lanmetra.widgets

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.structure.ColorRes
import app.structure.ScheduleThemes
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.util.TopBarColorizer

/**
 * Full screen transparent dialog with transparent navbar
 */
class TransparentDialog(context: Context, private val hideBottomBar: Boolean) :
    Dialog(context, ScheduleThemes.TransparentTheme_NoWindowAnimation) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 31 and above use setDecorFitsSystemWindows; older releases get layout flags that
        // likewise let content extend behind both system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window?.setDecorFitsSystemWindows(false)
        } else {
            window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
        // Without this flag the window does not draw the system bar backgrounds, so the
        // transparent bar colours set below would have no effect.
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @ColorInt val transparent =
            ContextCompat.getColor(TheChurchApp.getAppContext(), ColorRes.transparent)
        window?.navigationBarColor = transparent
        window?.statusBarColor = transparent
        // Skipped when hideBottomBar is true, which leaves the navigation bar fully transparent.
        if (!hideBottomBar) {
            TopBarColorizer.Builder(context).setPaletteKey("bottomBar")
                .setGravity(Gravity.BOTTOM)
                .setWindow(window)
                .build()
        }
    }
}
