package com.lanmetra.widgets.topBar

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.TheChurchApp

/**
 * The unread chat count shown on the top bar's chat button. Setting it broadcasts
 * "badgeNumberEvent", on which every ChatBadgeButton reads it again.
 */
object BadgeManager {
    private var badgeNumber = 0

    @JvmStatic
    fun getBadgeNumber(): Int = badgeNumber

    @JvmStatic
    fun setUnreadCount(count: Int) {
        badgeNumber = count
        // Only the action is sent; receivers read the count back through getBadgeNumber. The
        // broadcast goes out even when the count has not changed.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(Intent("badgeNumberEvent"))
    }

    /** The chat button is left out while the screen shown is the chat itself. */
    @JvmStatic
    fun isSuppressed(context: Context?): Boolean =
        (context as? BaseActivity)?.getNavigationHandler()?.handlerName == "chat"
}
