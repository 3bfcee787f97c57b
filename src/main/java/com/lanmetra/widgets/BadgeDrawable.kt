/*
 * Draws an icon tinted solid with the background color and, when the count is positive, a
 * pill-shaped badge centered on the icon and shifted by fixed offsets. All sizes come from
 * dimension resources read once in init. Colors flow through updatePaints into the two paints and
 * the icon's color filter, so setTextColor and setBackgroundColor go through it before the next
 * draw. The badge is three layers drawn in order: a larger pill in the text color, a smaller pill
 * in the background color on top, then the count text, which leaves a ring of text color around
 * the badge.
 */
package com.lanmetra.widgets

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import app.structure.DimenRes
import com.lanmetra.thechurchapp.TheChurchApp
import drawables.DrawableUtils

/**
 * Icon tinted with the background color, with a rounded count badge drawn over it.
 */
class BadgeDrawable(@param:DrawableRes icon: Int) : Drawable() {

    /**
     * When null, draw paints nothing at all, not even the badge.
     */
    private val icon: Drawable?
    private val badgeSize: Float
    private val centerOffsetX: Float
    private val centerOffsetY: Float
    private val paddingHorizontal: Float
    private val gapBorderWidth: Float

    private val backgroundPaint = Paint()
    private var textColor2: Int

    private val textPaint: Paint

    private var badgeCount = 0
    private var backgroundColor: Int

    init {
        val res = TheChurchApp.getAppContext().resources

        this.icon = DrawableUtils.getDrawable(TheChurchApp.getAppContext(), icon)

        this.textPaint = Paint()

        this.badgeSize = res.getDimension(DimenRes.chat_badge_size)

        this.centerOffsetX = res.getDimension(DimenRes.chat_badge_center_offset_x)
        this.centerOffsetY = res.getDimension(DimenRes.chat_badge_center_offset_y)

        this.paddingHorizontal = res.getDimension(DimenRes.chat_badge_padding_horizontal)
        this.gapBorderWidth = res.getDimension(DimenRes.chat_badge_gap_border_width)

        this.textColor2 = Color.BLACK
        this.backgroundColor = Color.WHITE

        backgroundPaint.isAntiAlias = true
        textPaint.isAntiAlias = true

        textPaint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textPaint.textSize = res.getDimension(DimenRes.chat_badge_text_size)
        textPaint.textAlign = Paint.Align.CENTER

        // Applies the default black text and white background to both paints and to the icon tint
        // before the first draw.
        updatePaints()
    }

    fun setTextColor(color: Int) {
        this.textColor2 = color
        updatePaints()
        invalidateSelf()
    }

    fun setCount(count: Int) {
        badgeCount = count
    }

    fun setBackgroundColor(color: Int) {
        this.backgroundColor = color
        updatePaints()
        invalidateSelf()
    }

    fun updatePaints() {
        backgroundPaint.color = backgroundColor

        if (icon != null) {
            // SRC_IN keeps only the icon's alpha and fills it with the background color, so the
            // icon renders as a one-color silhouette.
            icon.colorFilter = PorterDuffColorFilter(backgroundPaint.color, PorterDuff.Mode.SRC_IN)
        }

        textPaint.color = textColor2
    }

    override fun draw(canvas: Canvas) {
        if (icon == null) return

        canvas.save()
        val iw = icon.intrinsicWidth
        val ih = icon.intrinsicHeight
        // The icon is laid out at its intrinsic size from the canvas origin, and every badge
        // position below is computed from that same size rather than from this drawable's bounds.
        icon.bounds = Rect(0, 0, iw, ih)
        icon.draw(canvas)
        canvas.restore()

        if (badgeCount > 0) {
            val count: String

            // Counts above nine collapse to "9+", so a count of 12 shows "9+" and 7 shows "7"; a
            // count of zero or below draws no badge.
            if (badgeCount > 9) {
                count = String.format("%d+", 9)
            } else {
                count = String.format("%d", badgeCount)
            }

            val rect = Rect()
            textPaint.getTextBounds(count, 0, count.length, rect)

            // outer shape in the text color forms a gap border around the badge
            canvas.save()
            // The badge is at least badgeSize wide and grows to fit the text plus padding; for
            // example size 16, text width 14 and padding 8 give max(16, 22) = 22 wide by 16 high,
            // and a gap border of 2 makes the outer pill 26 by 20.
            var w = Math.max(badgeSize, rect.width() + paddingHorizontal)
            val h = badgeSize
            w += 2 * gapBorderWidth
            val hh = h + 2 * gapBorderWidth
            // Each layer is centered on the icon using its own width and height, which keeps the
            // outer and inner pills concentric before both get the same offset.
            canvas.translate((icon.intrinsicWidth - w) / 2f, (icon.intrinsicHeight - hh) / 2f)
            canvas.translate(centerOffsetX, centerOffsetY)

            val rectF = RectF(0f, 0f, w, hh)
            // A corner radius of half the height turns the rectangle into a pill with semicircular
            // ends.
            canvas.drawRoundRect(rectF, hh / 2, hh / 2, textPaint)
            canvas.restore()

            canvas.save()
            w = Math.max(badgeSize, rect.width() + paddingHorizontal)
            canvas.translate((icon.intrinsicWidth - w) / 2f, (icon.intrinsicHeight - h) / 2f)
            canvas.translate(centerOffsetX, centerOffsetY)

            val rectF2 = RectF(0f, 0f, w, h)
            canvas.drawRoundRect(rectF2, h / 2, h / 2, backgroundPaint)
            canvas.restore()

            canvas.save()
            // The baseline goes half a text height below the icon center so the measured text box
            // sits vertically centered, and with CENTER alignment, drawing at rect.centerX after
            // shifting by half the text width centers the text horizontally.
            canvas.translate(0f, rect.height().toFloat())
            canvas.translate(
                (
                    icon.intrinsicWidth -
                        rect.width()
                    ) / 2f,
                (icon.intrinsicHeight - rect.height()) / 2f
            )
            canvas.translate(centerOffsetX, centerOffsetY)
            canvas.drawText(count, rect.centerX().toFloat(), 0f, textPaint)
            canvas.restore()
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @SuppressLint("WrongConstant")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
