/*
 * Constraint layout that shows the current playback item's title and subtitle above an album view,
 * bound to the MediaPlayback singleton. Callers invoke refresh, which updates the album view on
 * every call but rewrites the text only when leaving Idle or entering Preparing. When playback is
 * not local and a route name is known, the subtitle shows that route name with a connected icon in
 * place of the item's own subtitle.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import app.structure.DrawableRes;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import cast.AnalyticsTracker;

public class MediaInfoView extends ConstraintLayout {
    
    /**
     * Last state seen by refresh; starting at Idle makes the first refresh rewrite the text.
     */
    private PlayerState playerState = PlayerState.Idle;
    
    /*
     * Constructors
     */

    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /*
     * Private Methods
     */

    private void commonInit() {
        // In the layout editor the view is inflated without data binding and never touches the
        // playback singleton.
        if(this.isInEditMode()) {
            ViewUtils.inflate(LayoutRes.media_info_view, this, this.getContext());
        } else {
            ViewDataBinding dataBinding = DataBindingUtil.inflate((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), LayoutRes.media_info_view, this, true);
            dataBinding.setVariable(9, MediaPlayback.getInstance());
            ViewUtils.applyMarginPercent(dataBinding, DimenRes.sdw_margin_percent_default);
            // Turning clipping off lets child views draw outside this layout's bounds and padding.
            this.setClipChildren(false);
            this.setClipToPadding(false);

            // The initial refresh fills the text, since playerState still holds Idle at this
            // point.
            this.refresh();
        }
    }

    private void updateText() {
        final PlaylistItem currentItem = MediaPlayback.getInstance().getCurrentItem();

        String title = null;
        if(currentItem != null) title = currentItem.title;
        // The title is null when nothing is current.
        ViewUtils.setTextOrHide((TextView)this.findViewById(IdRes.title), title, true);

        // Check if MediaRouter is routing, for updating subtitle
        String subtitle = null;
        if(currentItem != null) subtitle = currentItem.getSubtitle();

        Drawable icon = null;
        // A remote route name takes precedence over the item's own subtitle.
        if(!MediaPlayback.getInstance().isLocalPlayback() && AnalyticsTracker.getRouteName() != null) {
            subtitle = AnalyticsTracker.getRouteName();
            icon = ContextCompat.getDrawable(TheChurchApp.getAppContext(), DrawableRes.ic_mr_button_connected_30_dark);
        }

        Button subtitleTextView = (Button)this.findViewById(IdRes.subtitle);
        // A null icon clears any left drawable left over from an earlier remote route.
        if(subtitleTextView != null) {
            subtitleTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        ViewUtils.setTextOrHide(subtitleTextView, subtitle, true);
    }

    /*
     * Public Methods
     */

    public void refresh() {
        MediaAlbumView albumView = (MediaAlbumView)this.findViewById(IdRes.album_view);
        if(albumView != null) albumView.updateState();

        PlayerState oldPlayerState = playerState;
        // Example: Idle to Started rewrites the text, Started to Paused does not, and Paused to
        // Preparing does.
        playerState = MediaPlayback.getInstance().getPlaybackStateValue();

        // Update text if transition is from Idle -> something or *ANY* -> Preparing
        if(oldPlayerState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            updateText();
        }
    }
}
