/*
 * Describes one top-bar menu entry by a type and an enabled flag, and turns it into a menu id, a
 * title resource and an action view. Items are made through Builder. TopBarMenu reads isEnabled
 * and getMenuItemId to decide whether to add or remove the entry, and calls createView only when
 * adding. The pixel sizes are read once from dimension resources into the companion and shared by
 * all items.
 */
package com.lanmetra.widgets.topBar

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import app.structure.DimenRes
import app.structure.DrawableRes
import app.structure.IdRes
import app.structure.StringResources
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.media.MediaPlayback
import com.lanmetra.util.AppUtil
import java.lang.ref.WeakReference

class TopBarItem private constructor(private val type: TopBarItemType, private val enabled: Boolean) {
    /**
     * Returns null for a null context and for an Unknown type. It also returns null for
     * AccountMenu or MediaSearch when the context is not a BaseActivity, since those two reuse
     * views supplied by the activity.
     */
    fun createView(context: Context?): View? {
        if (context == null) {
            return null
        }
        // Only the NowPlaying click handler captures this reference, so that listener does not
        // hold the context strongly.
        val activityContext = WeakReference(context)
        var result: View? = null
        when (type) {
            TopBarItemType.AccountMenu -> {
                result = if (context is BaseActivity) {
                    context.getTopBarController()
                } else {
                    null
                }
                result?.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            }
            TopBarItemType.Chat -> {
                result =
                    ChatBadgeButton(context)
                result.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
                result.setOnClickListener { view -> onChatClicked(view) }
            }
            TopBarItemType.NowPlaying -> {
                val button = TintableActionView(context)
                button.setIconDrawableResource(DrawableRes.title_bar_now_playing)
                result = button
                result.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
                button.setOnClickListener { view -> onNowPlayingClicked(activityContext, view) }
            }
            // A blank view with no click handler, rightEdgeSpacing wide and buttonSize tall.
            TopBarItemType.RightEdgeSpacer -> {
                result = View(context)
                result.layoutParams = ViewGroup.LayoutParams(rightEdgeSpacing, buttonSize)
            }
            TopBarItemType.MediaSearch -> {
                result = if (context is BaseActivity) {
                    context.getTopBarPresenter()
                } else {
                    null
                }
                result?.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            }
            else -> {}
        }
        return result
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Unknown maps to 0; every other type has its own id, which TopBarMenu uses to find an
     * existing menu item.
     */
    fun getMenuItemId(): Int {
        return when (type) {
            TopBarItemType.AccountMenu -> IdRes.menuitem_accountmenu
            TopBarItemType.Chat -> IdRes.menuitem_chat
            TopBarItemType.NowPlaying -> IdRes.nowPlayingButton
            TopBarItemType.RightEdgeSpacer -> IdRes.menuitem_right_edge_spacer
            TopBarItemType.MediaSearch -> IdRes.menuitem_search
            else -> 0
        }
    }

    /**
     * RightEdgeSpacer and Unknown both fall to the empty string resource.
     */
    @get:StringRes
    val titleResId: Int
        get() = when (type) {
            TopBarItemType.AccountMenu -> StringResources.button_accountmenu
            TopBarItemType.Chat -> StringResources.button_chat
            TopBarItemType.NowPlaying -> StringResources.nowplaying_button
            TopBarItemType.MediaSearch -> StringResources.button_search
            else -> StringResources.empty_string
        }

    /**
     * Every type returns SHOW_AS_ACTION_ALWAYS, so an added item appears in the bar rather than in
     * the overflow menu.
     */
    val showAsActionFlags: Int
        get() = MenuItem.SHOW_AS_ACTION_ALWAYS


    /**
     * Defaults to an enabled item of type Unknown. The setters return the builder itself for
     * chaining, and build copies the current type and flag into a TopBarItem whose fields cannot
     * change.
     */
    data class Builder(
        var type: TopBarItemType = TopBarItemType.Unknown,
        var enabled: Boolean = true
    ) {
        fun build(): TopBarItem {
            return TopBarItem(type, enabled)
        }

        fun setEnabled(enabled: Boolean) = this.apply {
            this.enabled = enabled
        }

        fun setType(type: TopBarItemType) = this.apply {
            this.type = type
        }
    }

    companion object {
        /**
         * Computed once, when the companion is first initialised, so the app context must already
         * be available at that point. getDimensionPixelSize rounds to whole pixels; for example, a
         * 48dp dimension at density 2.0 gives 96.
         */
        private val buttonSize =
            TheChurchApp.getAppContext().resources.getDimensionPixelSize(DimenRes.bar_button_size)
        private val maxIconSize =
            TheChurchApp.getAppContext().resources.getDimensionPixelSize(DimenRes.bar_button_max_icon_size)
        private val rightEdgeSpacing =
            TheChurchApp.getAppContext().resources.getDimensionPixelSize(DimenRes.bar_button_right_edge_spacing)

        fun getMaxIconSize(): Int {
            return maxIconSize
        }

        fun getButtonSize(): Int {
            return buttonSize
        }

        private fun onChatClicked(view: View?) {
            AppUtil.openChatIfEnabled()
        }

        private fun onNowPlayingClicked(
            activityContext: WeakReference<Context>,
            view: View?
        ) {
            // If the context has been collected, get() returns null and that null is passed on to
            // navigateToPlaylist.
            MediaPlayback.getInstance().navigateToPlaylist(activityContext.get())
        }


    }
}
