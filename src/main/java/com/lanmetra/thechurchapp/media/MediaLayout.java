/*
 * Hosts the now-playing screen: it inflates the media views through data binding, binds them to
 * the MediaPlayback singleton and the current system insets, and keeps them in step with playback
 * through a property-changed callback. The controls and gradients fade out together in one
 * animator set, either on a tap or from a 3-second auto-hide message. The controls come back when
 * system bars reappear, a tap arrives or the state forces them. Each change also toggles the host
 * activity's system bars and sends a "playControlsWillAppear" event to the React bridge. The
 * constructor runs commonInit, release undoes it, and a configuration change runs both in that
 * order.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class MediaLayout extends ConstraintLayout implements Animator.AnimatorListener, View.OnClickListener {

    private ViewDataBinding binding;
    private PlayerState state = PlayerState.Idle;

    // Used to auto-hide the controls.
    private static class AutoHideHandler extends Handler {

        /**
         * Held weakly so a pending delayed message does not keep a detached layout alive; a
         * cleared reference makes the message a no-op.
         */
        private final WeakReference ownerRef;

        AutoHideHandler(MediaLayout layout) {
            super();
            ownerRef = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message message) {
            MediaLayout layout = (MediaLayout) ownerRef.get();
            if (layout == null) {
                return;
            }
            // Only message 1, the auto-hide posted by postAutoHide, is handled, and only when
            // auto-hide is still allowed and the fade is not already running.
            switch (message.what) {
                case 1:
                    if (MediaLayout.canAutoHide(layout) && !getControlsAnimator(layout).getChildAnimations().get(0).isStarted()) {
                        // Resets the duration to the slow fade, because a tap sets the same
                        // animator to 250 ms.
                        getControlsAnimator(layout).setDuration(750);
                        layout.hideControls();
                    }
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the view.
     */
    private Handler handler = new AutoHideHandler(this);
    private AnimatorSet controlsAnimator = null;
    /**
     * Starts true because the controls are laid out visible before the first fade.
     */
    private boolean controlsShown = true;
    /**
     * Replaced with a new Rect, never changed in place, and each new value is pushed to binding
     * variable 17 by bindInsets.
     */
    public Rect systemInsets = new Rect();
    private View overlayView = null;

    private final Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Property id 11 signals a media change.
            if (i == 11) {
                onMediaChanged();
            } else {
                refreshMediaViews();
            }
        }
    };

    /**
     * Does nothing after release has cleared the binding; executePendingBindings applies the new
     * insets at once instead of on the next frame.
     */
    private void bindInsets() {
        if (binding == null) {
            return;
        }
        binding.setVariable(17, systemInsets);
        binding.notifyPropertyChanged(17);
        binding.executePendingBindings();
    }

    private static AnimatorSet getControlsAnimator(MediaLayout layout) {
        return layout.controlsAnimator;
    }

    private static boolean canAutoHide(MediaLayout layout) {
        return layout.shouldAutoHide();
    }

    private Animator fadeOut(View v) {
        return ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
    }

    /**
     * Used only below API 28, where insets are read from the decor view. The pre-draw listener
     * waits for a non-zero width, removes itself so it runs once, and returns true so the frame
     * still draws.
     */
    private void listenForDecorDraw() {
        View decor = null;
        if (getContext() instanceof FullscreenFragmentActivity) {
            decor = ((FullscreenFragmentActivity) getContext()).getWindow().getDecorView();
        }
        if (decor == null) {
            return;
        }
        View finalDecor = decor;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getWidth() > 0) {
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Apply the decor view's insets once the layout has a width.
                    if (finalDecor != null) {
                        systemInsets = DeviceUtils.getSystemUIInsets(finalDecor);
                        bindInsets();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Always cancels the pending auto-hide first. If the state forces the controls, they and the
     * system bars are shown. The 3-second timer is posted again only when auto-hide applies.
     */
    private void refreshControls() {
        postAutoHide(false);
        if (shouldShowControls()) {
            setControlsVisibility(true);
            setFullscreenMode(true);
        }
        if (shouldAutoHide()) {
            postAutoHide(true);
        }
        updateOverlayVisibility();
    }

    /**
     * True only while the controls are shown, video is playing, and nothing in shouldShowControls
     * forces them to stay.
     */
    private boolean shouldAutoHide() {
        return canShowControls() && !shouldShowControls() && controlsShown;
    }

    /**
     * Requires a current item, video mode, an active session and the Started state; audio playback
     * never fades its controls.
     */
    private boolean canShowControls() {
        PlayerState playerState = MediaPlayback.getInstance().getPlaybackStateValue();
        return MediaPlayback.getInstance().getCurrentItem() != null && MediaPlayback.getInstance().videoMode
                && MediaPlayback.getInstance().isActive()
                && playerState == PlayerState.Started;
    }

    private static void handleSystemUiVisibility(MediaLayout layout, int visibility) {
        layout.handleVisibilityFlags(visibility);
    }

    private boolean hasDisplayCutoutApi() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    /**
     * Once the fade ends, the views are set INVISIBLE through notifyControlsVisibility.
     * resetAnimations then puts their alpha back, so they appear at full opacity the next time
     * they are shown.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        if (shouldShowControls()) {
            controlsShown = true;
        }
        notifyControlsVisibility(controlsShown);
        resetAnimations();
    }

    /**
     * Sends the "show" flag to the React side before changing the views. refreshControls may force
     * the controls back and reschedule the timer.
     */
    private void notifyControlsVisibility(boolean visible) {
        HashMap detail = new HashMap();
        detail.put("show", visible);
        ReactPlatformBridge.Companion.emitEvent(getContext(), "playControlsWillAppear", detail);

        controlsShown = visible;
        setControlsVisibility(visible);
        refreshControls();
        setFullscreenMode(visible);
    }

    /**
     * All four views use INVISIBLE, so they keep their layout space. They are hidden in
     * picture-in-picture, and the top gradient is hidden in audio mode as well.
     */
    private void setControlsVisibility(boolean visible) {
        ViewUtils.setVisibilityState(findViewById(R.id.top_controls), visible && !MediaPlayback.getInstance().isInPictureInPicture(), View.INVISIBLE, false);
        ViewUtils.setVisibilityState(findViewById(R.id.bottom_controls), visible && !MediaPlayback.getInstance().isInPictureInPicture(), View.INVISIBLE, false);
        ViewUtils.setVisibilityState(findViewById(R.id.media_top_gradient), visible && MediaPlayback.getInstance().videoMode && !MediaPlayback.getInstance().isInPictureInPicture(), View.INVISIBLE, false);
        ViewUtils.setVisibilityState(findViewById(R.id.media_bottom_gradient), visible && !MediaPlayback.getInstance().isInPictureInPicture(), View.INVISIBLE, false);
    }

    /**
     * Has an effect only when hosted by a FullscreenFragmentActivity; true shows the system bars
     * and false hides them.
     */
    private void setFullscreenMode(boolean visible) {
        if (getContext() instanceof FullscreenFragmentActivity) {
            FullscreenFragmentActivity a = (FullscreenFragmentActivity) getContext();
            a.setSystemBarsVisible(visible);
        }
    }

    /**
     * Needs the inflated views. It builds a 750 ms accelerating fade of all four control views.
     * Below API 31 it listens for legacy system UI changes through a weak reference. Below API 28
     * the controls start shown; otherwise they start shown only if the state forces them.
     */
    private void initAnimations() {
        setOnClickListener(this);
        Animator topControlsAnimator = fadeOut(findViewById(R.id.top_controls));
        Animator bottomControlsAnimator = fadeOut(findViewById(R.id.bottom_controls));
        Animator topGradientAnimator = fadeOut(findViewById(R.id.media_top_gradient));
        Animator bottomGradientAnimator = fadeOut(findViewById(R.id.media_bottom_gradient));
        controlsAnimator = new AnimatorSet();
        controlsAnimator.playTogether(topControlsAnimator, bottomControlsAnimator, topGradientAnimator, bottomGradientAnimator);
        controlsAnimator.setDuration(750);
        controlsAnimator.setInterpolator(new AccelerateInterpolator());
        controlsAnimator.addListener(this);
        WeakReference<MediaLayout> ownerRef = new WeakReference<>(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int i) {
                    MediaLayout layout = ownerRef.get();
                    if (layout == null) {
                        return;
                    }
                    MediaLayout.handleSystemUiVisibility(layout, i);
                }
            });
        }
        if (!hasDisplayCutoutApi()) {
            notifyControlsVisibility(true);
        } else {
            notifyControlsVisibility(shouldShowControls());
        }
    }

    /**
     * Removes this listener first, so the zero-duration reverse of each child fade, which restores
     * alpha to 1, does not run onAnimationEnd again.
     */
    private void resetAnimations() {
        if (controlsAnimator != null) {
            controlsAnimator.removeListener(this);
            controlsAnimator.setDuration(0);
            for (Animator a : controlsAnimator.getChildAnimations()) {
                a.setDuration(0);
                ((ObjectAnimator) a).reverse();
            }
        }
    }

    /**
     * Static, so the last seen flags are shared by every MediaLayout instance.
     */
    private static int lastVisibilityFlags = 0;

    /**
     * On API 31 and later the value is 1 or 0 for system-bar visibility, and the controls return
     * when it changes to 1. Earlier, the XOR finds changed bits. For example, last =
     * HIDE_NAVIGATION and new = 0 gives a diff with that bit set and the bit now clear, so the
     * navigation bar reappeared and the controls are shown.
     */
    private void handleVisibilityFlags(int visibility) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (visibility == 1 && lastVisibilityFlags != visibility) {
                notifyControlsVisibility(true);
            }
            lastVisibilityFlags = visibility;
        } else {
            int diff = lastVisibilityFlags ^ visibility;
            lastVisibilityFlags = visibility;
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                notifyControlsVisibility(true);
            }
        }
    }

    /**
     * Any one of these keeps the controls up: no window focus, keepPlaying, audio mode, an open
     * track-selection or cast panel, or any state other than Started.
     */
    private boolean shouldShowControls() {
        return !hasWindowFocus() || MediaPlayback.getInstance().keepPlaying || !MediaPlayback.getInstance().videoMode
                || MediaPlayback.getInstance().isTrackSelectionVisible()
                || MediaPlayback.getInstance().isCastControlsVisible()
                || MediaPlayback.getInstance().getPlaybackStateValue() != PlayerState.Started;
    }

    /**
     * In the layout editor, the plain layout is inflated with no binding or listeners. Variable 9
     * receives the playback singleton and variable 17 the insets.
     */
    private void commonInit() {
        if (isInEditMode()) {
            ViewUtils.inflate(R.layout.media_layout, this, getContext());
            return;
        }
        // Use data binding for all the views.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(li, R.layout.media_layout, this, true);
        binding.setVariable(9, MediaPlayback.getInstance());
        binding.setVariable(17, systemInsets);
        ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);
        // The overlay goes in at index 0, behind the holder's other children, and is centred by
        // constraining all four sides to the parent.
        if (overlayView != null) {
            ConstraintLayout clf = findViewById(R.id.omni_overlay_holder_view);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.startToStart = ConstraintSet.PARENT_ID;
            params.endToEnd = ConstraintSet.PARENT_ID;
            params.topToTop = ConstraintSet.PARENT_ID;
            params.bottomToBottom = ConstraintSet.PARENT_ID;
            clf.addView(overlayView, 0, params);
        }
        setClipChildren(false);
        setClipToPadding(false);
        // Order matters: animations need the inflated views, and the callback is registered last
        // so no change arrives before the views are set up.
        initAnimations();
        refreshMediaViews();
        MediaPlayback.getInstance().addOnPropertyChangedCallback(propertyCallback);
    }

    public MediaLayout(Context context, View overlayView) {
        super(context);
        this.overlayView = overlayView;
        commonInit();
    }

    /**
     * From API 28, insets are copied only while the controls are shown. While they are hidden, the
     * last insets stay bound, so the content keeps its padding as the bars hide.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WindowInsets result = super.onApplyWindowInsets(insets);
        if (hasDisplayCutoutApi() && controlsShown) {
            systemInsets = new Rect();
            systemInsets.top = result.getSystemWindowInsetTop();
            systemInsets.bottom = result.getSystemWindowInsetBottom();
            systemInsets.left = result.getSystemWindowInsetLeft();
            systemInsets.right = result.getSystemWindowInsetRight();
            bindInsets();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            handleVisibilityFlags(result.isVisible(WindowInsets.Type.systemBars()) ? 1 : 0);
        }
        return result;
    }

    /**
     * Below API 28, onApplyWindowInsets does not read insets, so they come from the decor view
     * after the first layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        if (!hasDisplayCutoutApi()) {
            listenForDecorDraw();
        }
    }

    /**
     * Each child is refreshed only if present, since after release the views are gone.
     */
    public void refreshMediaViews() {

        MediaVideoFrame vf = findViewById(R.id.video_frame);
        if (vf != null) {
            vf.updateAttachment();
        }
        MediaBackgroundView bv = findViewById(R.id.media_background_view);
        if (bv != null) {
            bv.updateState();
        }
        MediaInfoView iv = findViewById(R.id.media_info_view);
        if (iv != null) {
            iv.refresh();
        }
        MediaTopControls tc = findViewById(R.id.top_controls);
        if (tc != null) {
            tc.updateState();
        }
        MediaBottomControls bc = findViewById(R.id.bottom_controls);
        if (bc != null) {
            bc.updateState();
        }

        PlayerState oldState = state;
        PlayerState newState = MediaPlayback.getInstance().getPlaybackStateValue();
        this.state = newState;

        // The audio/video views switch only when coming from Idle or entering Preparing. Idle to
        // Started switches them, while Started to Paused leaves them as they were.
        if (oldState == PlayerState.Idle || newState == PlayerState.Preparing) {
            // Toggle between the video frame and the audio views.
            boolean showAudio = !MediaPlayback.getInstance().keepPlaying
                    && (!MediaPlayback.getInstance().videoMode || !MediaPlayback.getInstance().isActive());
            ViewUtils.setVisible(findViewById(R.id.video_frame), !showAudio);
            ViewUtils.setVisible(findViewById(R.id.media_background_view), showAudio);
            ViewUtils.setVisible(findViewById(R.id.media_info_view), showAudio);

            ImageView bg = findViewById(R.id.media_bottom_gradient);
            if (bg != null) {
                bg.setImageResource(MediaPlayback.getInstance().videoMode
                        ? R.drawable.nowplaying_bottom_controls_gradient_dark
                        : R.drawable.nowplaying_bottom_controls_gradient_light);
            }
        }

        // The shutter covers the video frame while no video has been requested.
        ViewUtils.setVisible(findViewById(R.id.video_shutter_view), !MediaPlayback.getInstance().isVideoRequested());

        refreshControls();
    }

    /**
     * Unregisters from playback, then clears the binding so later bindInsets calls do nothing. It
     * removes the overlay from its holder before removing all children. Resetting state to Idle
     * makes the next refreshMediaViews choose between the audio and video views again.
     */
    public void release() {
        MediaPlayback.getInstance().removeOnPropertyChangedCallback(propertyCallback);
        MediaTopControls tc = findViewById(R.id.top_controls);
        if (tc != null) {
            tc.release();
        }
        MediaVideoFrame vf = findViewById(R.id.video_frame);
        if (vf != null) {
            vf.release();
        }
        binding = null;
        resetAnimations();
        ConstraintLayout clf = findViewById(R.id.omni_overlay_holder_view);
        clf.removeAllViews();
        removeAllViews();
        state = PlayerState.Idle;
    }

    /**
     * Always clears pending messages of this type. A new one is posted only when the flag is true
     * and playback is Started and active, so postAutoHide(false) simply cancels.
     */
    private void scheduleMessage(int what, int delay, boolean remove) {
        handler.removeMessages(what);
        if (remove && MediaPlayback.getInstance().getPlaybackStateValue() == PlayerState.Started
                && MediaPlayback.getInstance().isActive()) {
            Message message = handler.obtainMessage(what);
            handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Taps matter only while video is playing. Shown controls fade out quickly in 250 ms. Hidden
     * ones have their alpha restored and are shown at once.
     */
    @Override
    public void onClick(View v) {
        if (canShowControls() && MediaPlayback.getInstance().getPlaybackStateValue() == PlayerState.Started) {
            if (controlsShown) {
                controlsAnimator.setDuration(250);
                hideControls();
            } else {
                resetAnimations();
                notifyControlsVisibility(true);
            }
        }
    }

    /**
     * Outside picture-in-picture, the views are rebuilt for the new configuration, and below API
     * 28 the decor insets are read again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!MediaPlayback.getInstance().isInPictureInPicture()) {
            // Release and recreate the layout.
            release();
            commonInit();
            if (!hasDisplayCutoutApi()) {
                listenForDecorDraw();
            }
        }
    }

    /**
     * Window focus feeds shouldShowControls, so losing focus brings the controls back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        refreshControls();
    }

    /**
     * Sends the current controls state again and reattaches the video frame. In picture-in-picture
     * it closes the menus and playlist opened from the controls.
     */
    public void onMediaChanged() {
        notifyControlsVisibility(controlsShown);
        updateOverlayVisibility();

        MediaVideoFrame vf = findViewById(R.id.video_frame);
        if (vf != null) {
            vf.updateAttachment();
        }

        if (MediaPlayback.getInstance().isInPictureInPicture()) {
            // If that happened while in picture-in-picture, hide the popup windows.
            MediaBottomControls bc = findViewById(R.id.bottom_controls);
            if (bc != null) {
                bc.dismissMenus();
            }
            MediaTopControls tc = findViewById(R.id.top_controls);
            if (tc != null) {
                tc.dismissPlaylist();
            }
        }
    }

    public void updateOverlayVisibility() {
        // Hide the omni overlay views during picture-in-picture.
        ViewUtils.setVisible(findViewById(R.id.omni_overlay_holder_view),
                !MediaPlayback.getInstance().isInPictureInPicture());
    }

    /**
     * Message 1 fires after 3000 ms.
     */
    public void postAutoHide(boolean remove) {
        scheduleMessage(1, 3000, remove);
    }

    /**
     * The flag changes and the timer is cancelled even if a fade is already running. This listener
     * is attached again because resetAnimations removed it, and the system bars hide as the fade
     * begins.
     */
    public void hideControls() {
        controlsShown = false;
        postAutoHide(false);
        if (!controlsAnimator.getChildAnimations().get(0).isStarted()) {
            controlsAnimator.removeAllListeners();
            controlsAnimator.addListener(this);
            controlsAnimator.start();
            setFullscreenMode(false);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }
}
