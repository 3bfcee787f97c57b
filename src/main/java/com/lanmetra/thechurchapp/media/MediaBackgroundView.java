/*
 * Draws a blurred copy of the current item's album art behind a color overlay taken from the
 * item's color. Image and color are refreshed only on the first updateState call or while playback
 * is Preparing, the same gating the album view uses. In the layout editor it only inflates.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.RequestOptions;

import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import jp.wasabeef.glide.transformations.BlurTransformation;

public class MediaBackgroundView extends RelativeLayout {
    private PlayerState playerState = PlayerState.Idle;

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        if (isInEditMode())
            ViewUtils.inflate(LayoutRes.media_background_view, this, getContext());
        else {
            androidx.databinding.DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                    LayoutRes.media_background_view, this, true);
            updateState();
        }
    }

    private void loadBackgroundImage() {
        ImageView imageView = (ImageView) findViewById(IdRes.background_image);
        if (imageView != null) {
            RequestOptions options = ImageLoader.getOptions()
                    .transform(new BlurTransformation(20, 128));
            String path = MediaPlayback.getInstance().getAlbumArtSource();
            // Loads only while the hosting BaseActivity reports active, because Glide.with throws
            // for a destroyed activity.
            if (getContext() instanceof BaseActivity && ((BaseActivity)getContext()).isActive())
                ImageLoader.load(path, Glide.with(getContext()), options, null)
                        .into(imageView);
        }
    }

    private void updateColorView() {
        View colorView = findViewById(IdRes.color_view);
        if (colorView != null) {
            MediaPlayback mediaPlayback = MediaPlayback.getInstance();
            // A missing hex string gives 0, a fully transparent overlay.
            int color = (mediaPlayback.getItemColorHex() != null) ? ColorUtils.parseColor(mediaPlayback.getItemColorHex()) : 0;
            // When art exists, the overlay is 70% opaque so the blurred image shows through;
            // without art, the item color is used as is.
            colorView.setBackgroundColor(MediaPlayback.getInstance().getAlbumArtSource() != null ?
                    ColorUtils.withAlpha(color, 0.7f) : color);
        }
    }

    /**
     * Also called from commonInit, where the Idle starting value forces the first load.
     */
    public void updateState() {
        PlayerState previousPlayerState = playerState;
        playerState = MediaPlayback.getInstance().getPlaybackStateValue();
        if (previousPlayerState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            loadBackgroundImage();
            updateColorView();
        }
    }
}
