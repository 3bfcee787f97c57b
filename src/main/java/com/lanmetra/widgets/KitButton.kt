/*
 * Builds a rounded, tinted button from the kit_button layout: a frame gives the shape, and a text
 * view holds the label and an optional left icon. Every constructor runs commonInit, which
 * inflates the layout into this view. When XML attributes are present, it also styles the text,
 * picks one of two fixed heights with the matching rounded background, and tints that background.
 * The overridden setBackgroundColor tints the frame's drawable rather than the whole view, so it
 * depends on the frame already having a background.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.lanmetra.thechurchapp.R
import com.lanmetra.util.ViewUtils

class KitButton : FrameLayout {

    /**
     * The order matters because the buttonType XML integer is used as an index into values(): 0 is
     * HEIGHT_54 and 1 is HEIGHT_44.
     */
    enum class ButtonType {
        HEIGHT_54, HEIGHT_44
    }

    private lateinit var buttonLayout: View
    private lateinit var buttonFrame: FrameLayout
    private lateinit var buttonText: TextView
    /**
     * Kept when there are no attributes or the XML value is out of range.
     */
    private var buttonType = ButtonType.HEIGHT_54

    constructor(context: Context): super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        commonInit(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        commonInit(context, attrs)
    }

    private fun commonInit(context: Context, attrs: AttributeSet?) {
        // Inflating with this view as root attaches the layout to the button and returns the
        // button itself, so the lookups below search the whole inflated tree.
        buttonLayout = LayoutInflater.from(context).inflate(R.layout.kit_button, this)
        buttonFrame = buttonLayout.findViewById<FrameLayout>(R.id.kit_button_frame)!!
        buttonText = buttonLayout.findViewById<TextView>(R.id.kit_button_text)!!

        attrs?.let {
            val attributes = context.obtainStyledAttributes(it, R.styleable.Kit)
            buttonText.setTextColor(attributes.getColor(R.styleable.Kit_textColor, Color.BLACK))
            buttonText.text = attributes.getString(R.styleable.Kit_text)
            // Both the XML size and the fallback dimension are already in pixels, which is why
            // COMPLEX_UNIT_PX is used.
            val textSize = attributes.getDimensionPixelSize(R.styleable.Kit_textSize, context.resources.getDimensionPixelSize(R.dimen.kit_button_default_text_size))
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            attributes.getString(R.styleable.Kit_fontFamily)?.let {
                buttonText.typeface = Typeface.create(it, 0)
            }

            val buttonTypeInt = attributes.getInteger(R.styleable.Kit_buttonType, 0)
            // Example: 1 selects HEIGHT_44, while -1 or 5 fails this check and leaves HEIGHT_54.
            if (buttonTypeInt >= 0 && buttonTypeInt < ButtonType.values().size) {
                buttonType = ButtonType.values()[buttonTypeInt]
            }

            var backgroundRes = -1
            var newHeight = -1
            when (buttonType) {
                ButtonType.HEIGHT_54 -> {
                    newHeight = ViewUtils.dpToPx(54.0)
                    backgroundRes = R.drawable.button_rounded_54
                }
                ButtonType.HEIGHT_44 -> {
                    newHeight = ViewUtils.dpToPx(44.0)
                    backgroundRes = R.drawable.button_rounded_44
                }
            }

            // The frame fills the width and gets an exact height, for example 44dp converted by
            // ViewUtils.dpToPx.
            val params = buttonFrame.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = newHeight
            buttonFrame.layoutParams = params

            if (backgroundRes != -1) {
                buttonFrame.background = ContextCompat.getDrawable(context, backgroundRes)
            }

            // This must come after the background is set, because the override tints the frame's
            // current drawable; the default is white.
            setBackgroundColor(attributes.getColor(R.styleable.Kit_backgroundColor, Color.WHITE))

            attributes.recycle()
        }
    }

    override fun setBackgroundColor(@ColorInt backgroundColor: Int) {
        // mutate gives this drawable its own state, so tinting one button does not recolor others
        // loaded from the same resource.
        val drawable = DrawableCompat.wrap(buttonFrame.background).mutate()
        DrawableCompat.setTint(drawable, backgroundColor)
        buttonFrame.background = drawable
    }

    fun setImage(@DrawableRes resId: Int) {
        // Puts the icon at the left of the label, and the zeros leave the other three sides empty.
        buttonText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)
    }

    fun setText(text: String) {
        buttonText.text = text
    }
}
