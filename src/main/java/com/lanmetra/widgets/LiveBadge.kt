package com.lanmetra.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.media.MediaPlayback
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.ViewUtils

/**
 * Live indicator whose dot and text switch between dim and highlighted colors; tapping it restarts
 * playback.
 */
class LiveBadge: ConstraintLayout {
    /**
     * White at 80% alpha for the inactive state.
     */
    private val defaultDotColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val defaultTextColor = ColorUtils.withAlpha(Color.WHITE, 0.8f)
    private val activeDotColor = ColorUtils.parseColor("#FF424F")
    private val activeTextColor = Color.WHITE

    private var button: Button? = null
    private var dot: View? = null
    private var textView: TextView? = null

    constructor(context: Context) : super(context) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit()
    }

    constructor(context: Context, attrs: AttributeSet, defaultStyle: Int) : super(context, attrs, defaultStyle) {
        commonInit()
    }

    private fun commonInit() {
        ViewUtils.inflate(R.layout.live_badge, this, context)
        bindViews()
    }

    /** Looks up the badge's views and restarts playback on a tap; run again on each attach. */
    private fun bindViews() {
        button = findViewById(R.id.button)
        dot = findViewById(R.id.dot)
        textView = findViewById(R.id.textView)
        button?.setOnClickListener {
            // Playback starts, then jumps to the live edge (the end) of the stream.
            MediaPlayback.getInstance().play()
            MediaPlayback.getInstance().seekToEnd()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindViews()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the listener and view references on detach; setActive is null-safe for text, so
        // calls while detached skip it. They are restored on the next attach.
        button?.setOnClickListener(null)
        button = null
        dot = null
        textView = null
    }

    /**
     * true shows the highlight red dot with white text; false shows the dimmed white colors.
     */
    fun setActive(active: Boolean) {
        if (active) {
            ViewUtils.setTint(dot, activeDotColor)
            textView?.setTextColor(activeTextColor)
        } else {
            ViewUtils.setTint(dot, defaultDotColor)
            textView?.setTextColor(defaultTextColor)
        }
    }
}
