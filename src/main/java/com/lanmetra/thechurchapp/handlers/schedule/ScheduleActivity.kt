/*
 * Picks the schedule screen's theme on top of the base activity's: once the base applyTheme
 * succeeds, it switches to the dark schedule theme if the navigation handler's theme is "dark" or
 * the "theme" palette's primary color contrasts with white.
 */
package com.lanmetra.thechurchapp.handlers.schedule

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import app.structure.ScheduleThemes
import com.lanmetra.thechurchapp.BaseActivity2
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtils

class ScheduleActivity : BaseActivity2() {

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    // switches to the dark theme when the handler asks for it or the palette's primary color contrasts with white
    override fun applyTheme(savedInstanceState: Bundle?): Boolean {
        // A false base result skips the override and is passed back unchanged.
        val ok = super.applyTheme(savedInstanceState)

        if (ok) {
            val instance = ApplicationInstance.getCurrentInstance()
            val palette = instance?.displayOptions?.getPalette("theme")

            val isDarkTheme = navigationHandler?.theme == "dark"
            val contrastingPrimary = palette != null && ColorUtils.isContrasting(palette.primaryColor, Color.WHITE)

            if (isDarkTheme || contrastingPrimary) {
                setTheme(ScheduleThemes.ReactNativeActivityTheme_Dark)
            }
        }

        return ok
    }
}
