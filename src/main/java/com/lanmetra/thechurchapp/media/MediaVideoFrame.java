/*
 * Hosts the video surface, the aspect-ratio container and the subtitle view, and connects them to
 * MediaPlayback's ExoPlayer. updateAttachment works out from app foreground, picture-in-picture,
 * video mode, the current item and local playback whether the player should render here, and
 * setPlayer moves the surface and listeners from one player to the next. A static nested listener
 * holds the frame weakly and forwards video size changes to the aspect ratio and subtitle cues to
 * the subtitle view. release detaches the player and drops the view references.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaVideoFrame extends FrameLayout {

    private AspectRatioFrameLayout aspectRatioFrame;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private SimpleExoPlayer player;

    /**
     * Created only outside the layout editor, in initViews.
     */
    private VideoListener frameListener;
    /**
     * NONE also marks an attachment made while the player was neither Paused nor Started, so the
     * next updateAttachment sees a change and checks again.
     */
    private AttachState attachState = AttachState.NONE;

    /*
     * Enums
     */

    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED
    }
    
    /*
     * Private Static Final Classes
     */

    private static final class VideoListener implements com.google.android.exoplayer2.video.VideoListener, com.google.android.exoplayer2.text.TextOutput {

        /**
         * A weak reference keeps the player's listener list from holding the frame alive; once the
         * frame is collected, callbacks return without doing anything.
         */
        private WeakReference frameRef;

        public VideoListener(MediaVideoFrame videoFrame) {
            frameRef = new WeakReference(videoFrame);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            MediaVideoFrame frame = (MediaVideoFrame)frameRef.get();
            if(frame == null) return;

            if(MediaVideoFrame.getAspectRatioFrame(frame) != null) {
                // Example: 1920x1080 with a pixel ratio of 1 gives about 1.78; a height of 0 gives
                // 1 and so avoids dividing by zero.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                MediaVideoFrame.getAspectRatioFrame(frame).setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            // The first rendered frame marks video as requested on the playback singleton.
            MediaPlayback.getInstance().setVideoRequested(true);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
        }

        @Override
        public void onCues(List cues) {
            MediaVideoFrame frame = (MediaVideoFrame)frameRef.get();
            if(frame == null) return;

            if(MediaVideoFrame.getSubtitleView(frame) != null) {
                MediaVideoFrame.getSubtitleView(frame).setCues(cues);
            }
        }
    }

    /*
     * Constructors
     */

    public MediaVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /*
     * Private Static Methods
     */

    static AspectRatioFrameLayout getAspectRatioFrame(MediaVideoFrame from) {
        return from.aspectRatioFrame;
    }

    static SubtitleView getSubtitleView(MediaVideoFrame from) {
        return from.subtitleView;
    }
    
    /*
     * Private Methods
     */

    private void initViews() {
        if (isInEditMode()) {
            ViewUtils.inflate(LayoutRes.media_video_frame, this, getContext());
        } else {
            ViewDataBinding dataBinding = DataBindingUtil.inflate((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), LayoutRes.media_video_frame, this, true);
            dataBinding.setVariable(9, MediaPlayback.getInstance());
            ViewUtils.applyMarginPercent(dataBinding, DimenRes.sdw_margin_percent_default);
            frameListener = new VideoListener(this);

            aspectRatioFrame = (AspectRatioFrameLayout)this.findViewById(IdRes.exo_content_frame);

            surfaceView = (SurfaceView)this.findViewById(IdRes.surface_view);

            subtitleView = (SubtitleView)this.findViewById(IdRes.exo_subtitles);
            if (subtitleView != null) {
                // Applies the system caption style and caption text size to the subtitles.
                subtitleView.setUserDefaultStyle();
                subtitleView.setUserDefaultTextSize();
            }
        }
    }

    private SimpleExoPlayer getPlayer() {
        return this.player;
    }
    
    /*
     * Public Methods
     */

    /**
     * Clears the listener, the views and the player.
     */
    public void release() {
        // The player is detached first, while the listener and surface references are still set,
        // so it removes this listener and clears this surface.
        setPlayer(null);
        frameListener = null;

        aspectRatioFrame = null;
        subtitleView.setCues(null);
        surfaceView = null;

        subtitleView = null;
        player = null;
    }

    public void updateAttachment() {
        // Subtitles are shown only while the media controls are visible.
        ViewUtils.setVisible(subtitleView, MediaPlayback.getInstance().isMediaControlsVisible());

        // Detach the player in the background unless picture in picture is active.
        boolean shouldDetach = !com.lanmetra.thechurchapp.TheChurchApp.isForeground() && !MediaPlayback.getInstance().isInPictureInPicture();

        // Attach our player to the surface.
        boolean canAttach = !shouldDetach;
        boolean shouldAttach = canAttach && MediaPlayback.getInstance().videoMode && MediaPlayback.getInstance().getCurrentItem() != null && MediaPlayback.getInstance().isLocalPlayback();

        AttachState oldAttachState = attachState;
        attachState = shouldAttach ? AttachState.ATTACHED : AttachState.DETACHED;
        // Attaches only when the frame holds a different player, so repeated calls with the same
        // player do nothing.
        if(attachState == AttachState.ATTACHED && shouldAttach && getPlayer() != MediaPlayback.getInstance().getPlayer()) {
            setPlayer(MediaPlayback.getInstance().getPlayer());
        } else if(attachState == AttachState.DETACHED && getPlayer() != null) {
            setPlayer(null);
        }

        if(canAttach && oldAttachState != attachState) {
            // Reset to NONE if not playing or paused.
            PlayerState playerState = MediaPlayback.getInstance().getPlaybackStateValue();
            // Example: attaching while the player is Preparing resets the state to NONE, so later
            // calls keep retrying until it is Paused or Started.
            if(attachState == AttachState.ATTACHED && (playerState != PlayerState.Paused && playerState != PlayerState.Started)) attachState = AttachState.NONE;
        }
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Assigning the same player does nothing; otherwise the old player loses its surface and
        // listeners before the new one gets them.
        if(this.player == player) return;

        if(this.player != null) {
            this.player.removeVideoListener(frameListener);
            this.player.removeTextOutput(frameListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }

        this.player = player;

        if(this.player != null) {
            this.player.setVideoSurfaceView(surfaceView);
            this.player.addVideoListener(frameListener);
            this.player.addTextOutput(frameListener);
        }
    }
}
