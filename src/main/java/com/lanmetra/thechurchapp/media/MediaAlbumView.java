/*
 * Shows the current playback item's artwork over a tinted background, plus a badge for that item's
 * download state. updateState uses the same rule as the activity's bar colors: it rebinds only on
 * the first call or while playback is Preparing. While attached, the view listens to
 * PlaylistLibrary so the badge follows download changes. In the layout editor it only inflates and
 * binds no data.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.request.RequestOptions;

import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.DrawableRes;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {
    private PlayerState playerState = PlayerState.Idle;

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        if (isInEditMode())
            ViewUtils.inflate(LayoutRes.media_album_view, this, getContext());
        else {
            androidx.databinding.DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    LayoutRes.media_album_view, this, true);

            // Lets children draw beyond this layout's bounds and padding instead of being clipped.
            setClipChildren(false);
            setClipToPadding(false);

            updateState();
        }
    }

    private void bindArtwork() {
        ImageView imageView = findViewById(IdRes.artwork);
        if (imageView != null) {
            MediaPlayback mediaPlayback = MediaPlayback.getInstance();
            int color = ColorUtils.parseColor(mediaPlayback.getItemColorHex());
            // Falls back to #141414 when the item color fails to parse (0) or does not contrast
            // with white, so the tint is never missing or white.
            if (color == 0 || !ColorUtils.isContrasting(color, Color.WHITE))
                color = ColorUtils.parseColor("#141414");
            // The tint goes on the separate tintable background view, not on the artwork.
            ViewUtils.setBackgroundTint(findViewById(IdRes.background_view_tintable), color);
            // Wait for the first layout pass so the view size is known
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Returning true lets every draw proceed. The listener is removed only once
                    // the width is non-zero, so zero-width passes keep it waiting. Each
                    // bindArtwork call adds its own listener.
                    if (getWidth() > 0) {
                        Context ctx = getContext();

                        // Glide.with on a destroyed activity throws, so each load runs only while
                        // the hosting BaseActivity reports itself active.
                        if (ctx instanceof BaseActivity && ((BaseActivity) ctx).isActive()) {
                            int w = getWidth();
                            int h = getHeight();
                            // The logo placeholder is sized to the measured view and drawn in
                            // translucent white, before the real artwork request starts.
                            LogoLoaderUtil.showLogoLoaderFull(Glide.with(ctx), MediaAlbumView.this, w, h, ColorUtils.withAlpha(Color.WHITE, 0.2f), 0.6f, false);
                        }

                        if (ctx instanceof BaseActivity && ((BaseActivity) ctx).isActive()) {
                            RequestOptions options = ImageLoader.getOptions()
                                    .transform(new RoundedCornersTransformation(ViewUtils.dpToPx(8.0), 0));
                            ImageLoader.load(MediaPlayback.getInstance().getAlbumArtSource(),
                                    Glide.with(ctx), options, null)
                                    .into(imageView);
                        }
                        // Removing a listener from an observer that is no longer alive throws,
                        // hence the check.
                        if (getViewTreeObserver().isAlive())
                            getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Resolves the current playback item to its library entry. Complete shows the downloaded icon;
     * pending and in-progress share the downloading icon; every other state hides the badge.
     */
    private void updateDownloadIndicator() {
        ImageView indicatorImageView = findViewById(IdRes.download_indicator);
        if (indicatorImageView != null) {
            PlaylistItem item = null;
            if (MediaPlayback.getInstance().getCurrentItem() != null)
                item = PlaylistLibrary.getItem(MediaPlayback.getInstance().getCurrentItem());

            // With no current item or no library match, the state becomes UNKNOWN, which falls to
            // the hidden case.
            PlaylistItem.DownloadState downloadState = (item != null) ? item.downloadState : PlaylistItem.DownloadState.UNKNOWN;
            boolean visible = true;
            switch (downloadState) {
                case DOWNLOAD_COMPLETE:
                    indicatorImageView.setImageResource(DrawableRes.indicator_overlay_trackdownloadstate_downloaded);
                    break;
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    indicatorImageView.setImageResource(DrawableRes.indicator_overlay_trackdownloadstate_downloading);
                    break;
                default:
                    visible = false;
                    break;
            }
            ViewUtils.setVisible(indicatorImageView, visible);
        }
    }

    /**
     * Also called once from commonInit. The Idle starting value guarantees that first call binds
     * artwork and the badge.
     */
    public void updateState() {
        PlayerState previousPlayerState = playerState;
        playerState = MediaPlayback.getInstance().getPlaybackStateValue();
        if (previousPlayerState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            bindArtwork();
            updateDownloadIndicator();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode())
            return;
        // Registered only while attached, and unregistered on detach, so a detached view gets no
        // library callbacks.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode())
            return;
        PlaylistLibrary.removeListener(this);
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Updates for other items are ignored.
        if (item.matches(MediaPlayback.getInstance().getCurrentItem()))
            updateDownloadIndicator();
    }

    @Override
    public void onLibraryChanged() {
        // Any whole-library change may add or remove the current item, so the badge is recomputed.
        updateDownloadIndicator();
    }
}
