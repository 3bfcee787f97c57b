/*
 * Keeps the fragment container either below the toolbar or reaching the top of the window as the
 * top bar style changes. onCreate switches the window to edge-to-edge layout before super.onCreate
 * inflates fullscreen_fragment_host_activity. Afterwards setSystemBarsVisible toggles the system
 * bars, using the insets controller on API S and newer and window flags plus systemUiVisibility on
 * older versions.
 */
package com.lanmetra.thechurchapp

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import app.structure.IdRes
import app.structure.LayoutRes
import com.lanmetra.thechurchapp.handlers.common.PresentationStyle
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle

/** A fragment host activity that draws behind the system bars and can show or hide them. */
open class FullscreenFragmentActivity : FragmentHostActivity() {
    //region Fullscreen
    private fun setFullscreenFlags(visible: Boolean) {
        // When showing, FLAG_FORCE_NOT_FULLSCREEN is added; when hiding, it is removed, so this
        // method never leaves both flags set.
        if (visible) {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
    //endregion Fullscreen

    override fun onTopBarLayoutChanged() {
        super.onTopBarLayoutChanged()
        val fragmentContainer = findViewById<View>(IdRes.fragment_container)
        val layoutParams = fragmentContainer?.layoutParams as? ConstraintLayout.LayoutParams
        val topBarStyle = getNavigationHandler()?.topBarStyle
        val navigationHandler = getNavigationHandler()
        // Transparent or hidden bars and KITMODAL presentation let content run up under the
        // toolbar. Any other style goes below toolbar_container, including a null style when there
        // is no handler.
        if (topBarStyle == TopBarStyle.TRANSPARENT || topBarStyle == TopBarStyle.HIDDEN || navigationHandler?.presentationStyle == PresentationStyle.KITMODAL) {
            //transparent - fit to window
            layoutParams?.topToTop = 0
            // With topToTop at 0 (ConstraintLayout's PARENT_ID) and topToBottom at -1 (UNSET), the
            // container's top is pinned to the parent and the toolbar link is removed.
            layoutParams?.topToBottom = -1
        } else {
            // place the content below the toolbar
            layoutParams?.topToTop = -1
            // The reverse case: the parent link is unset and the top is attached to the bottom of
            // toolbar_container.
            layoutParams?.topToBottom = IdRes.toolbar_container
        }
        if (null != layoutParams && null != fragmentContainer) {
            // Reassigning the params makes the layout pick up the changed constraints; this is
            // skipped if the container or its ConstraintLayout params are missing.
            fragmentContainer.layoutParams = layoutParams
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Configure fullscreen mode
        val decorView: View = window.decorView
        // Runs before super.onCreate so the window is already edge-to-edge when content is
        // inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    // OR-ing keeps any flags that were already set.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutResId(): Int = LayoutRes.fullscreen_fragment_host_activity

    /**
     * False also when there is no action bar.
     */
    fun isActionBarShowing(): Boolean = supportActionBar?.isShowing == true

    fun setSystemBarsVisible(visible: Boolean) {
        val decorView : View = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Covers both the status bar and the navigation bar.
            val types: Int = WindowInsets.Type.systemBars()
            if (visible) {
                // Does nothing if the decor view has no insets controller yet.
                decorView.windowInsetsController?.show(types)
            } else {
                decorView.windowInsetsController?.hide(types)
            }
        } else {
            setFullscreenFlags(visible)
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = if (visible)
                // and with inv() clears only the hide-navigation bit. For example, 0x102 becomes
                // 0x100, since SYSTEM_UI_FLAG_HIDE_NAVIGATION is 0x2 and LAYOUT_STABLE stays.
                decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
            else
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
}
