/*
 * Builds a horizontally paging carousel of featured items from a Header, with each page a 16:9
 * slide and the neighbouring pages visible at the sides. The slide height, width and side padding
 * are recomputed from the display metrics every time they are read. commonInit sizes and pads the
 * pager once, and bindHeader then inflates one page per item, attaches its image and click
 * handler, and installs an adapter. A page transformer gives the title, subtitle and image
 * parallax offsets and fades the text as pages move off center.
 */
package com.lanmetra.widgets

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import app.structure.IdRes
import app.structure.LayoutRes
import com.lanmetra.thechurchapp.dataObjects.Header
import com.lanmetra.util.ColorUtils
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.LogoLoaderUtil
import com.lanmetra.util.StringUtils
import com.lanmetra.util.ViewUtils
import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader
import paging.FeaturedPagerAdapter
import pager.InfinitePagerAdapter
import java.lang.ref.WeakReference

class FeaturedHeaderView : ConstraintLayout {
    private var pager: ViewPager? = null
    private var startPosition = 0

    var foregroundColorHex: String? = null
    var backgroundColorHex: String? = null

    /**
     * The height is the 16:9 height for the screen's shorter side, capped at 40% of the screen
     * height; on a 1080x1920 portrait screen that is min(607.5, 768) = 607.5, and on 1920x1080
     * landscape it is min(607.5, 432) = 432.
     */
    private val contentHeight: Double get() {
        return Math.min(ratioHeight, (DeviceUtils.getDisplayMetrics().heightPixels * 0.4f).toDouble())
    }
    /**
     * Width that gives the content a 16:9 shape, so 432 high becomes 768 wide.
     */
    private val contentWidth: Double get() {
        val h = contentHeight
        return h / (9.0 / 16.0)
    }
    private val headerWidth: Int get() = DeviceUtils.getDisplayMetrics().widthPixels
    /**
     * Padding that centers one content-wide page in the full-width pager; 1920 wide minus 768
     * leaves 576 on each side, while 607.5 high in portrait gives 1080 wide and no padding.
     */
    private val pagerPadding: Double get() {
        val headerWidth = headerWidth
        val w = contentWidth
        return (headerWidth - w) / 2.0
    }
    private val ratioHeight: Double get() {
        val smaller = Math.min(DeviceUtils.getDisplayMetrics().widthPixels, DeviceUtils.getDisplayMetrics().heightPixels)
        return 9.0 / 16.0 * smaller
    }

    constructor(context: Context) : super(context) { commonInit() }

    private fun commonInit() {
        val layout = ViewUtils.inflate(LayoutRes.featured_view, this, context)
        pager = layout.findViewById<View>(IdRes.featured_pager) as ViewPager
        val params = if (pager != null) pager!!.layoutParams else null

        // The pager spans the whole screen width while each page is only content-wide, so the side
        // padding is where the neighbouring pages show.
        params?.width = headerWidth
        params?.height = contentHeight.toInt()

        val padding = pagerPadding.toInt()
        // With clipToPadding left on, the adjacent pages would be clipped at the padding and not
        // appear at the edges.
        if (pager != null) pager!!.clipToPadding = false
        if (pager != null) pager!!.setPadding(padding, 0, padding, 0)
        if (pager != null) pager!!.pageMargin = 0

        attachPageTransformer()
    }

    private fun attachPageTransformer() {
        if (pager != null) {
            pager!!.setPageTransformer(
                false,
                object : ViewPager.PageTransformer {
                    // Evaluated once when the transformer is created, so a later rotation does not
                    // change it for this transformer.
                    private val isLandscapeTablet = DeviceUtils.isTablet() && (DeviceUtils.getDisplayMetrics().widthPixels > DeviceUtils.getDisplayMetrics().heightPixels)

                    override fun transformPage(view: View, position: Float) {
                        val width = view.width
                        // The position ViewPager reports includes the left padding, so the padding
                        // as a fraction of page width is subtracted to make 0 mean the centered
                        // page; with 576 padding and 768-wide pages a reported 0.75 becomes 0.
                        val final_position = position - (this@FeaturedHeaderView.pagerPadding.toInt() / width.toFloat())

                        // grab references to pertinent views for animation
                        val titleView = view.findViewById<View>(IdRes.title)!!
                        val subtitleView = view.findViewById<View>(IdRes.subtitle)!!
                        val image = view.findViewById<View>(IdRes.featured_image) as ImageView

                        // Pages a full width or more off center keep their text hidden.
                        if (final_position <= -1f) {
                            titleView.alpha = 0f
                            subtitleView.alpha = 0f
                        } else if (final_position <= 1f) {
                            // we are animating from -1 (exit) to 1 (enter) with pivot of 0

                            // we want text to translate at unequal rates (parallax)
                            titleView.translationX = (titleView.width + width) * (final_position / 2)
                            // Dividing by 3 instead of 2 makes the subtitle move two thirds as far
                            // as the title; at position 0.3 with a 768-wide page and a 400-wide
                            // title, the title shifts 175.2 and the subtitle 116.8.
                            subtitleView.translationX = (titleView.width + width) * (final_position / 3)

                            if (!isLandscapeTablet) {
                                // the background image moves against the title
                                image.translationX = (titleView.width + width) * (final_position / 2) * -1
                            } else {
                                // on a landscape tablet the background image stays in place
                                image.translationX = 0f
                            }

                            // animate the alpha to and from 0-1 at a very fast rate in either direction, with eased
                            // curves. this will make it seem to text fades out and rapidly in at the proper time
                            titleView.alpha = fadeCurve(final_position, 10)
                            // A higher power fades faster: at position 0.1 the title alpha is
                            // 0.9^10 ≈ 0.35 and the subtitle alpha 0.9^14 ≈ 0.23.
                            subtitleView.alpha = fadeCurve(final_position, 14)
                        } else {
                            titleView.alpha = 0f
                            subtitleView.alpha = 0f
                        }
                    }

                    // Returns (1 - |position|)^power, which is 1 at the center and falls to 0 at
                    // -1 and 1.
                    fun fadeCurve(position: Float, power: Int): Float {
                        val pivot = 0
                        return if (position <= pivot) {
                            Math.pow((position - pivot + 1).toDouble(), power.toDouble()).toFloat()
                        } else {
                            Math.pow((-(position - pivot) + 1).toDouble(), power.toDouble()).toFloat()
                        }
                    }
                }
            )
        }
    }

    fun bindHeader(header: Header?) {
        val views = ArrayList<View?>()
        // A null header or null item list returns before any view or adapter is touched, leaving
        // whatever adapter was already set in place.
        val header_items = header?.items ?: return

        for (i in header_items.indices) {
            // Null items are skipped; the pages that remain keep their order.
            val heading = header_items[i] ?: continue
            val v = ViewUtils.inflate(LayoutRes.featured_item, null, context)

            v.setBackgroundColor(ColorUtils.parseColor(backgroundColorHex))

            // -- add logoLoader to slide
            LogoLoaderUtil.showLogoLoaderWithScale(
                Glide.with(this), v,
                contentWidth.toInt(),
                contentHeight.toInt(),
                ColorUtils.parseColor(foregroundColorHex),
                0.55f
            )

            // The click handler holds only a weak reference to the context, and navigate receives
            // null once that context has been collected.
            val ctx = WeakReference(context)

            v.setOnClickListener { heading.navigationHandler?.navigate(ctx.get()) }

            val subtitleView = v.findViewById<View>(IdRes.subtitle) as TextView

            subtitleView.letterSpacing = 0.05f

            ViewUtils.setText(v, IdRes.title, heading.name, true)
            ViewUtils.setText(v, IdRes.subtitle, heading.subtitle, true)

            // Only when both title and subtitle are blank are the top and title gradients
            // swapped for the no-title bottom gradient.
            if (StringUtils.isBlank(heading.name) && StringUtils.isBlank(heading.subtitle)) {
                ViewUtils.setVisible(v.findViewById(IdRes.gradient_top), false)
                ViewUtils.setVisible(v.findViewById(IdRes.gradient_bottom_title), false)
                ViewUtils.setVisible(v.findViewById(IdRes.gradient_bottom_no_title), true)
            }
            // The image URL is requested for the slide's pixel width; with no URL the featured
            // image view is left unloaded.
            val imageUrl = heading.getImageUrl(contentWidth.toInt())

            if (imageUrl != null) {
                val featuredImage = v.findViewById<View>(IdRes.featured_image) as ImageView
                ImageLoader.load(imageUrl.toString(), Glide.with(this)).into(featuredImage)
            }

            views.add(v)
        }

        // Create the paging adapter used to render
        // the header pages
        val adapter = FeaturedPagerAdapter()
        for (i in views.indices) {
            val v = views[i]
            adapter.addPage(v, i)
        }
        // Three or fewer pages use the adapter directly and four or more are wrapped in
        // InfinitePagerAdapter, so a header with 5 non-null items gets the wrapper and one with 3
        // does not.
        if (adapter.pageCount() < 4) {
            if (pager != null) pager!!.adapter = adapter
        } else {
            if (pager != null) pager!!.adapter = InfinitePagerAdapter(adapter)
        }
        // Attach a DotIndicator to render position indicators
        // when there's more than one page
        val indicator = findViewById<DotIndicator>(IdRes.indicator)!!

        // The count comes from whichever adapter was installed; with one page or none the
        // indicator is made invisible, which keeps its space in the layout.
        if ((if (pager != null && pager!!.adapter != null) pager!!.adapter!!.count else 0) > 1) {
            indicator.setViewPager(pager)
        } else {
            indicator.visibility = View.INVISIBLE
        }

        // Scroll to the start position when valid
        if (startPosition != 0) {
            if (pager != null) pager!!.currentItem = startPosition
        }
    }

    companion object
}
