/*
 * Builds the top-bar part of the current activity's options menu. populateMenu decides, from the
 * activity and app state, which of five TopBarItem types should be shown. applyMenuItems then
 * reconciles that list with the menu: it adds missing enabled items with their action views,
 * removes disabled items that are present, and leaves the rest untouched. It then applies the
 * activity's top-bar theme. invalidateActivityMenu asks the current AppCompatActivity to rebuild
 * its options menu, so its menu callbacks run again.
 */
package com.lanmetra.widgets.topBar

import cast.AnalyticsTracker
import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.ErrorActivity
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.auth.AuthActivity
import com.lanmetra.thechurchapp.media.MediaPlayback
import com.lanmetra.util.ApplicationInstance
import java.util.ArrayList

abstract class TopBarMenu {
    companion object {
        private fun applyMenuItems(
            menu: Menu,
            context: Context?,
            items: ArrayList<TopBarItem>
        ) {
            for (item in items) {
                val id = item.getMenuItemId()
                val menuItem = menu.findItem(id)
                // Example: if Chat is enabled and menuitem_chat is absent, an item is added with a
                // ChatBadgeButton as its view; on a later pass with Chat disabled, the same id is
                // found and removed.
                if (menuItem == null && item.isEnabled()) {
                    // Item doesn't exist - create it
                    val newItem: MenuItem =
                        menu.add(Menu.NONE, id, 1, item.titleResId)
                    newItem.actionView = item.createView(
                        context
                    )
                    newItem.setShowAsAction(item.showAsActionFlags)
                } else if (menuItem != null && !item.isEnabled()) {
                    // Item exists but is not enabled - remove it
                    menu.removeItem(id)
                }
                // Exists and enabled or not exists and not enabled - nothing to do
            }
            // Theming runs after reconciliation, so it sees the final set of items; a null builder
            // from the activity skips it.
            if (context is BaseActivity) {
                context.createTopBarThemeBuilder()
                    ?.setGravity(Gravity.NO_GRAVITY)
                    ?.setTarget(menu)
                    ?.build()
            }
        }

        @JvmStatic
        fun invalidateActivityMenu() {
            // Only an AppCompatActivity is invalidated; any other current activity, or none, is
            // left as is.
            if (TheChurchApp.getCurrentActivity() is AppCompatActivity) {
                (TheChurchApp.getCurrentActivity() as AppCompatActivity).invalidateOptionsMenu()
            }
        }

        fun populateMenu(menu: Menu, context: Context?) {
            // Any non-null suppress_actionbar extra, like a container-app instance below, returns
            // early and leaves the menu exactly as it was.
            if (context is Activity) {
                if (context.getIntent() != null && context.getIntent().getStringExtra("suppress_actionbar") != null) {
                    return
                }
            }

            if (ApplicationInstance.getCurrentInstance().isContainerApp) {
                return
            }

            val context1 = context
            val activity = if (context1 is BaseActivity) context1 else null
            val handler = activity?.getNavigationHandler()

            // Only a BaseActivity whose navigation handler reports media gets
            // AnalyticsTracker.setupMenu.
            if (activity != null && handler != null && handler.hasMedia) {
                AnalyticsTracker.setupMenu(menu, context)
            }

            // Items are listed in a fixed order. With a null context every type check fails, so
            // only NowPlaying (when playback is active or a playlist is saved) and the spacer can
            // be enabled, and createView then gives them no view.
            val items = ArrayList<TopBarItem>().apply {
                add(
                    TopBarItem.Builder().setType(
                        TopBarItemType.NowPlaying
                    ).setEnabled(
                        !(context is AuthActivity) &&
                                (MediaPlayback.getInstance().isActive || MediaPlayback.getInstance()
                                    .hasSavedPlaylist())
                    ).build()
                )

                add(
                    TopBarItem.Builder().setType(TopBarItemType.Chat)
                        .setEnabled(
                            context is MainActivity &&
                                    ApplicationInstance.getCurrentInstance().isChatEnabled &&
                                    !BadgeManager.isSuppressed(
                                        context
                                    )
                        ).build()
                )

                add(
                    TopBarItem.Builder().setType(
                        TopBarItemType.MediaSearch
                    ).setEnabled(
                        context is MainActivity && ApplicationInstance.getCurrentInstance().isSearchEnabled
                    ).build()
                )

                // Example: on ErrorActivity with no active or saved media, only AccountMenu and
                // the spacer end up enabled.
                add(
                    TopBarItem.Builder().setType(
                        TopBarItemType.AccountMenu
                    ).setEnabled(
                        context is MainActivity || context is ErrorActivity
                    ).build()
                )

                // The spacer is always enabled, so it is added on the first pass and never
                // removed.
                add(
                    TopBarItem.Builder().setType(TopBarItemType.RightEdgeSpacer)
                        .setEnabled(true).build()
                )
            }
            applyMenuItems(menu, context, items)
        }
    }
}
