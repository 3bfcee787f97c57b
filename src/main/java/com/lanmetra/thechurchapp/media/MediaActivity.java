/*
 * Runs the fullscreen media screen around the shared MediaPlayback singleton. On creation it lays
 * the window out edge to edge and registers a property-changed callback on MediaPlayback, so any
 * playback property change recolors the status and navigation bars. The callback is removed in
 * onDestroy. Activity visibility is reported to MediaPlayback on create and on resume.
 * Picture-in-picture is entered when the user leaves the screen, if supported, and each mode
 * change is passed back to MediaPlayback.
 */
package com.lanmetra.thechurchapp.media;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import app.structure.AnimRes;
import app.structure.ColorRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PlayerState;

public class MediaActivity extends FullscreenFragmentActivity {
    /**
     * Last playback state seen by updateSystemBarColors. It starts as Idle so that the first call
     * always applies colors.
     */
    private PlayerState playerState;

    public MediaActivity() {
        playerState = PlayerState.Idle;
    }

    @Override
    protected int getLayoutResId() {
        return LayoutRes.media_activity;
    }

    /**
     * The anonymous class holds a reference to this activity and is stored by MediaPlayback, so it
     * must be removed in onDestroy or the singleton keeps the destroyed activity alive.
     */
    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            onPlayerPropertyChanged(MediaActivity.this);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so it overrides the default exit transition; 0 means no enter
        // animation for the screen underneath.
        overridePendingTransition(0, AnimRes.showcase_content_exit);
    }

    static void onPlayerPropertyChanged(@NonNull MediaActivity activity) {
        activity.updateSystemBarColors();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MediaPlayback.getInstance().ready = false;
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Both branches let content draw behind the status and navigation bars, using the window
        // call on newer releases and the deprecated layout flags on older ones.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Without this flag the window ignores setStatusBarColor and setNavigationBarColor.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Visibility is read before and after the update, and keep-screen-on is applied only when
        // the update leaves it unchanged. For example, true before and true after keeps the screen
        // on; if the value flips, setKeepScreenOn is not called here.
        boolean keepScreenOn = MediaPlayback.getInstance().isMediaActivityVisible();
        MediaPlayback.getInstance().updateActivityVisibility();
        if (keepScreenOn == MediaPlayback.getInstance().isMediaActivityVisible())
            setKeepScreenOn(keepScreenOn);

        MediaPlayback.getInstance().addOnPropertyChangedCallback(propertyChangedCallback);
        // Applies colors for the current state right away instead of waiting for the first
        // callback.
        updateSystemBarColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayback.getInstance().removeOnPropertyChangedCallback(propertyChangedCallback);
    }

    /**
     * Recolors only on the first call (previous state Idle) or while the new state is Preparing.
     * For example, Idle to Playing recolors, but Playing to Paused does not. The bars turn gray
     * only for active video playback; otherwise they are transparent.
     */
    private void updateSystemBarColors() {
        PlayerState previousPlayerState = playerState;
        playerState = MediaPlayback.getInstance().getPlaybackStateValue();
        if (previousPlayerState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            boolean useGrayBackground = MediaPlayback.getInstance().videoMode && MediaPlayback.getInstance().isActive();
            int colorRes = useGrayBackground ? ColorRes.now_playing_status_bar : ColorRes.transparent;
            int color = ContextCompat.getColor(TheChurchApp.getAppContext(), colorRes);
            getWindow().setNavigationBarColor(color);
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        MediaPlayback.getInstance().setInPictureInPicture(isInPictureInPictureMode);
        // On leaving picture-in-picture, the launcher task is restored.
        if (!isInPictureInPictureMode)
            AppUtil.restoreLauncherTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaPlayback.getInstance().updateActivityVisibility();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint fires when the user navigates away, for example by pressing Home, which
        // is when picture-in-picture is started.
        if (MediaPlayback.getInstance().isPictureInPictureSupported())
            MediaPlayback.getInstance().enterPictureInPicture(this);
    }
}
