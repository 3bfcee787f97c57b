package com.lanmetra.widgets.topBar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.widgets.BadgeDrawable

/**
 * A top bar action button: an icon drawn centred at most TopBarItem.getMaxIconSize() big, tinted
 * with the bar's accent (foreground) colour, over a round ripple. TopBarColorizer sets the colours.
 */
open class TintableActionView(context: Context) : View(context) {
    private var iconResId = 0
    private var tintForegroundColor = Color.BLACK
    private var tintBackgroundColor = Color.WHITE

    var iconDrawable: Drawable? = null
        set(value) {
            field = value
            applyTint()
            invalidate()
        }

    init {
        isClickable = true
        isFocusable = true
        setRippleColor(Color.argb(26, 0x22, 0x22, 0x22))
        // This runs during construction, while iconResId is still 0, so the icon starts empty. A
        // subclass override of updateIcon runs here before that subclass's own properties are
        // initialised.
        updateIcon()
    }

    /** Loads the icon from its resource; subclasses may replace it afterwards. */
    open fun updateIcon() {
        // mutate() gives this view its own drawable state, so tinting it does not recolour other
        // users of the same resource.
        iconDrawable = if (iconResId != 0) ContextCompat.getDrawable(context, iconResId)?.mutate() else null
    }

    fun setIconDrawableResource(resId: Int) {
        iconResId = resId
        updateIcon()
    }

    fun setTintForegroundColor(color: Int) {
        tintForegroundColor = color
        applyTint()
        invalidate()
    }

    fun setTintBackgroundColor(color: Int) {
        tintBackgroundColor = color
        applyTint()
        invalidate()
    }

    fun setRippleColor(color: Int) {
        background = RippleDrawable(ColorStateList.valueOf(color), null, ShapeDrawable(OvalShape()))
    }

    private fun applyTint() {
        val icon = iconDrawable ?: return
        if (icon is BadgeDrawable) {
            // The badge icon is filled with its background colour; its count and gap border take
            // the bar colour.
            icon.setBackgroundColor(tintForegroundColor)
            icon.setTextColor(tintBackgroundColor)
        } else {
            DrawableCompat.setTint(icon, tintForegroundColor)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val icon = iconDrawable ?: return
        val size = TopBarItem.getMaxIconSize()
        canvas.save()
        // Centres the icon: in a 48 px view, a 24 px icon is drawn at (12, 12). Bounds are set on
        // every draw because the size is read fresh each time.
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        icon.setBounds(0, 0, size, size)
        icon.draw(canvas)
        canvas.restore()
    }
}
