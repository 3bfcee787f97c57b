/*
 * ConstraintLayout for the top bar over the media player, with the cast route menu, the playlist,
 * give and close buttons, and title text. It inflates its layout when constructed, and all content
 * comes from the MediaPlayback singleton. updateState re-reads the playback state and is public,
 * so callers can run it again when playback changes. The playlist sheet is created lazily on the
 * first click; dismissPlaylist and detaching only hide it, while release drops it along with the
 * click listeners.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import cast.AnalyticsTracker
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.PlayerState
import com.lanmetra.util.ViewUtils

class MediaTopControls(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Stays null until the first playlist click, and is reset to null by release.
     */
    private var playlistDialog: PlaylistSheet? = null

    /**
     * Starts as Idle, so the first updateState call always binds the give button and the titles.
     */
    private var playbackState: PlayerState = PlayerState.Idle

    init {
        commonInit()
    }

    private fun commonInit() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.media_top_controls, this, true)

        // In the layout preview the code stops after inflation, which keeps the preview from
        // touching the player singleton.
        if (isInEditMode)
            return

        val actionMenuView = findViewById<ActionMenuView>(R.id.media_route_action_menu_view)
        // The !! throws if the inflated layout lacks the route menu view.
        AnalyticsTracker.setupMenu(actionMenuView!!.menu, context)

        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        // On the first click the toggle only creates the sheet, and show opens it. On later clicks
        // the toggle dismisses and refreshes the existing sheet, and show reopens it.
        playlistButton?.setOnClickListener {
            togglePlaylistDialog()
            playlistDialog?.show()
        }

        val closeButton = findViewById<ImageButton>(R.id.media_close_button)
        closeButton?.setOnClickListener { v ->
            onCloseClick(v)
        }

        updateState()
    }

    private fun onCloseClick(v: View) {
        // Finishes whichever activity is current, if there is one.
        TheChurchApp.getCurrentActivity()?.finish()
    }

    private fun bindGiveButton() {
        val giveButton = findViewById<ImageButton>(R.id.media_give_button)
        if (giveButton != null) {
            val currentItem = MediaPlayback.getInstance().currentItem
            val mediaItem = currentItem?.activeMediaItem
            val giveAction = mediaItem?.giveAction
            giveButton.setOnClickListener { v ->
                onGiveClick(giveAction, v)
            }
            // The button is shown only when the current item has a give action and keepPlaying is
            // false.
            val show = giveAction != null && !MediaPlayback.getInstance().keepPlaying
            ViewUtils.setVisible(giveButton, show)
        }
    }

    private fun onGiveClick(giveHandler: ContentHandler2?, v: View) {
        // The as? cast passes null when the give action is not a NavigationHandler.
        NavigationHandler.navigate(giveHandler as? NavigationHandler, TheChurchApp.getAppContext())
    }

    private fun togglePlaylistDialog() {
        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        if (playlistButton != null) {
            if (playlistDialog != null) {
                playlistDialog?.dismiss()
                playlistDialog?.refreshAdapter()
            } else {
                playlistDialog = PlaylistSheet(this.context)
            }
        }
    }

    private fun updateTitles() {
        val item = MediaPlayback.getInstance().currentItem
        var title = item?.title
        var subtitle = item?.subtitle
        // titles are only shown over video
        if (!MediaPlayback.getInstance().videoMode) {
            title = null
            subtitle = null
        }

        val titleText = findViewById<TextView>(R.id.title)
        // The true argument is passed through to setTextOrHide for both the title and the
        // subtitle.
        ViewUtils.setTextOrHide(titleText, title, true)

        val subtitleText = findViewById<TextView>(R.id.subtitle)
        ViewUtils.setTextOrHide(subtitleText, subtitle, true)
    }

    fun release() {
        // Clears both click listeners and the sheet, so the playlist button does nothing after
        // release until the view is built again.
        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        playlistButton?.setOnClickListener(null)
        playlistDialog?.resetAdapter()
        playlistDialog = null

        val giveButton = findViewById<ImageButton>(R.id.media_give_button)
        giveButton?.setOnClickListener(null)
    }

    fun dismissPlaylist() {
        playlistDialog?.dismiss()
    }

    fun updateState() {
        val previousState = playbackState
        val nextState = MediaPlayback.getInstance().playbackStateValue
        playbackState = nextState

        // For example, Idle to Playing rebinds, Playing to Paused does not, and any state to
        // Preparing rebinds, since a new item may be loading.
        if (previousState == PlayerState.Idle || nextState == PlayerState.Preparing) {
            bindGiveButton()
            updateTitles()
        }

        // show/hide the playlist
        val playlistButton = findViewById<View>(R.id.media_playlist_button)
        // The button is visible only when the playlist holds more than one item, and an existing
        // sheet is refreshed on every update.
        ViewUtils.setVisible(playlistButton, MediaPlayback.getInstance().playlistSize > 1)
        playlistDialog?.refreshAdapter()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (isInEditMode)
            return
        // The sheet is only dismissed here, not dropped, so it can be shown again after the view
        // is reattached.
        playlistDialog?.dismiss()
    }

}
