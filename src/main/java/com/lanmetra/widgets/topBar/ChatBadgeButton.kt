/*
 * Chat toolbar button whose icon shows the BadgeManager count; the count is refreshed on attach
 * and whenever a local "badgeNumberEvent" broadcast arrives while the view is attached.
 */
package com.lanmetra.widgets.topBar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.structure.DrawableRes
import com.lanmetra.widgets.BadgeDrawable
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ChatBadgeButton(context: Context) : TintableActionView(context) {
    private fun registerBadgeReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(badgeReceiver, IntentFilter("badgeNumberEvent"))
    }

    private fun unregisterBadgeReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(badgeReceiver)
    }

    /**
     * The cast relies on updateIcon having installed a BadgeDrawable; a null icon makes this a
     * no-op.
     */
    private fun refreshBadgeNumber() {
        (iconDrawable as BadgeDrawable?)?.setCount(BadgeManager.getBadgeNumber())
    }

    override fun updateIcon() {
        super.updateIcon()
        iconDrawable = BadgeDrawable(DrawableRes.icon_bar_chat)
    }

    /**
     * The receiver is registered only between attach and detach, so reading the count here first
     * picks up changes broadcast while the view was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshBadgeNumber()
        registerBadgeReceiver(context)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterBadgeReceiver(context)
    }

    private val badgeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // The intent's contents are ignored; the count is always re-read from BadgeManager.
        override fun onReceive(context: Context, intent: Intent) {
            refreshBadgeNumber()
        }
    }
}
