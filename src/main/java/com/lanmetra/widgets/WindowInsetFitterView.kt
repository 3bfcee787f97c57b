/*
 * Moves this layout clear of the system bars by adding the window insets to its own margins on the
 * fit sides and to its children's padding on the padChild sides, each side chosen by a boolean XML
 * attribute read in commonInit. On API 28 and newer the insets arrive through onApplyWindowInsets.
 * Below that, onAttachedToWindow registers a one-shot pre-draw listener that, once the view has a
 * width, reads the insets from the activity's decor view, and only for FullscreenFragmentActivity
 * or MainActivity. Both paths store the insets in windowInsets and call fitToWindowInsets, which
 * starts from the margins and padding cached on its first run, so a repeated call replaces the
 * inset rather than adding it again.
 */
package com.lanmetra.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import app.structure.StyleableRes
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.util.DeviceUtils

/**
 * Layout that offsets its own margins and pads its children by the system window insets,
 * on the sides chosen through its fit and padChild attributes.
 */
class WindowInsetFitterView : ConstraintLayout {
    /**
     * Sides of this view whose margin gets the matching inset added; with all four false no margin
     * changes.
     */
    private var fitTop = false
    private var fitBottom = false
    private var fitLeft = false
    private var fitRight = false

    /**
     * Sides whose child padding gets the inset; top applies only to the first child and bottom
     * only to the last child, while left and right apply to every child.
     */
    private var padChildTop = false
    private var padChildBottom = false
    private var padChildLeft = false
    private var padChildRight = false

    private var windowInsets = Rect()

    /**
     * -1 marks a value not yet captured; fitToWindowInsets records the real value on its first run
     * and uses it as the base afterwards.
     */
    private var originalMarginTop = -1
    private var originalMarginBottom = -1
    private var originalMarginLeft = -1
    private var originalMarginRight = -1

    private var originalChildPaddingTop = -1
    private var originalChildPaddingBottom = -1
    private var originalChildPaddingLeft = -1
    private var originalChildPaddingRight = -1

    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit(context, attrs)
    }

    @SuppressLint("NewApi")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        commonInit(context, attrs)
    }

    private fun applyWindowInsetsCompat() {
        // Returns without fitting if the view is inflated with a non-Activity context, such as a
        // ContextThemeWrapper.
        val context = context as? Activity ?: return

        // Only these two activity types are fitted on the pre-P path; in any other activity the
        // view keeps its margins and padding.
        if (context !is FullscreenFragmentActivity && context !is MainActivity) return

        val window = context.window
        val decorView = window?.decorView

        // we have to wait until the root view is a non-zero size before hitting the fitter view
        this.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // width is zero until the view has been laid out
                    if (width > 0) {
                        // The listener is removed on the first pre-draw with a positive width, so
                        // the insets are read once per registration; returning true lets every
                        // frame draw, including those passed over while the width is still zero.
                        if (viewTreeObserver.isAlive) {
                            viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        // With no decor view the listener is still removed and nothing is fitted.
                        if (decorView != null) {
                            windowInsets = DeviceUtils.getSystemUIInsets(decorView)

                            fitToWindowInsets()
                        }
                    }
                    return true
                }
            }
        )
    }

    private fun commonInit(context: Context, attrs: AttributeSet?) {
        // Each flag not set in the attributes defaults to false.
        val a = context.obtainStyledAttributes(attrs, StyleableRes.WindowInsetFitterView)

        fitTop = a.getBoolean(StyleableRes.WindowInsetFitterView_fitTop, false)
        fitBottom = a.getBoolean(StyleableRes.WindowInsetFitterView_fitBottom, false)
        fitLeft = a.getBoolean(StyleableRes.WindowInsetFitterView_fitLeft, false)
        fitRight = a.getBoolean(StyleableRes.WindowInsetFitterView_fitRight, false)

        padChildTop = a.getBoolean(StyleableRes.WindowInsetFitterView_padChildTop, false)
        padChildBottom = a.getBoolean(StyleableRes.WindowInsetFitterView_padChildBottom, false)
        padChildLeft = a.getBoolean(StyleableRes.WindowInsetFitterView_padChildLeft, false)
        padChildRight = a.getBoolean(StyleableRes.WindowInsetFitterView_padChildRight, false)

        // recycle returns the TypedArray for reuse and has to follow the last read from it.
        a.recycle()
    }

    private fun fitToWindowInsets() {
        if (padChildTop || padChildBottom || padChildLeft || padChildRight) {
            val childCount = childCount
            for (i in 0 until childCount) {
                val childView = getChildAt(i)
                if (childView != null) {
                    // cache the original padding of the child
                    if (originalChildPaddingTop == -1) originalChildPaddingTop = childView.paddingTop
                    if (originalChildPaddingBottom == -1) {
                        originalChildPaddingBottom = childView.paddingBottom
                    }
                    if (originalChildPaddingLeft == -1) originalChildPaddingLeft = childView.paddingLeft
                    if (originalChildPaddingRight == -1) {
                        originalChildPaddingRight = childView.paddingRight
                    }

                    var paddingTop = originalChildPaddingTop
                    var paddingBottom = originalChildPaddingBottom
                    var paddingLeft = originalChildPaddingLeft
                    var paddingRight = originalChildPaddingRight

                    // modify the appropriate padding dimension based on location within inset
                    if (padChildTop && i == 0) paddingTop += windowInsets.top
                    if (padChildBottom && i == childCount - 1) paddingBottom += windowInsets.bottom
                    if (padChildLeft) paddingLeft += windowInsets.left
                    if (padChildRight) paddingRight += windowInsets.right

                    // apply updated padding to the child
                    childView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
                }
            }
        }

        // Margins are fitted only when the parent gives this view margin-capable layout params.
        val layoutParams = layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            // cache original margins of the inset view on first execution
            if (originalMarginTop == -1) originalMarginTop = layoutParams.topMargin
            if (originalMarginBottom == -1) originalMarginBottom = layoutParams.bottomMargin
            if (originalMarginLeft == -1) originalMarginLeft = layoutParams.leftMargin
            if (originalMarginRight == -1) originalMarginRight = layoutParams.rightMargin

            // start with the original margins
            var topMargin = originalMarginTop
            var bottomMargin = originalMarginBottom
            var leftMargin = originalMarginLeft
            var rightMargin = originalMarginRight

            // apply system inset to original margins
            if (fitTop) topMargin += windowInsets.top
            if (fitBottom) bottomMargin += windowInsets.bottom
            if (fitLeft) leftMargin += windowInsets.left
            if (fitRight) rightMargin += windowInsets.right

            // now modify the actual layout params, only on the fitted sides
            if (fitTop) layoutParams.topMargin = topMargin
            if (fitBottom) layoutParams.bottomMargin = bottomMargin
            if (fitLeft) layoutParams.leftMargin = leftMargin
            if (fitRight) layoutParams.rightMargin = rightMargin
        }
        // Reassigning the params makes the view request a new layout so the changed margins take
        // effect.
        setLayoutParams(layoutParams)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onApplyWindowInsets(`in`: WindowInsets): WindowInsets {
        // This view reads the system window insets from the superclass result and returns that
        // result as it is.
        val out = super.onApplyWindowInsets(`in`)

        // Below P this callback only passes the insets on, because the pre-draw path in
        // applyWindowInsetsCompat does the fitting there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            windowInsets.top = out.systemWindowInsetTop
            windowInsets.bottom = out.systemWindowInsetBottom
            windowInsets.left = out.systemWindowInsetLeft
            windowInsets.right = out.systemWindowInsetRight

            fitToWindowInsets()
        }

        return out
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Layout previews in the editor have no real window, so no fitting is attempted.
        if (isInEditMode) {
            return
        }

        // Each attach below P registers a fresh listener, so reattaching the view reads the insets
        // again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // we have to wait until the root view is a non-zero size before hitting the fitter view
            applyWindowInsetsCompat()
        }
    }
}
