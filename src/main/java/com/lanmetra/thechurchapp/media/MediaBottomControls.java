/*
 * Draws the bottom media control strip and keeps it in step with the shared MediaPlayback
 * instance. The strip holds play/pause, skip and scan buttons, a seek bar with buffered progress,
 * elapsed and remaining time, a live badge, a speed button and an overflow action menu. The
 * constructor inflates and wires the views. While the view is attached, it receives MediaPlayback
 * and PlaylistLibrary callbacks and local "playbackEvent" broadcasts, and detaching releases them.
 * Most paths end in updateState, refreshPlayer or updateProgress, which read the current playback
 * values and rewrite the views. Menu clicks, taps and seek-bar drags call into MediaPlayback and
 * then refresh the affected views.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.LiveBadge;

import app.structure.DimenRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.Format;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import touch.RepeatTouchListener;

import java.lang.ref.WeakReference;

public class MediaBottomControls extends FrameLayout implements MediaPlayback.PlaybackListener, PlaylistLibrary.Listener,
        ActionMenu.Listener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Player state recorded by the last updateState call. It starts at Idle so that the first
     * updateState builds the action menu and applies the seek-bar tint; updateLiveBadge reads this
     * cached value rather than the live state.
     */
    private PlayerState playbackState = PlayerState.Idle;

    /**
     * Created lazily by buildActionMenu and set back to null on detach; the menu button's click
     * handler checks for null, so taps do nothing until the menu is built again.
     */
    private ActionMenu actionMenu;
    /**
     * Created on the first tap of the speed button, then reused until detach clears it.
     */
    private SpeedSheet speedMenu;

    /**
     * Forwards every broadcast that passes the "playbackEvent" filter to handleEvent.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleEvent(intent);
        }
    };

    /**
     * Uses the application context, so the registration does not depend on this view's context;
     * pair each call with unregisterReceiver, as the attach and detach callbacks do.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(receiver, new IntentFilter("playbackEvent"));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(receiver);
    }

    /**
     * Either menu may still be null if it was never opened or built, hence the checks.
     */
    public void dismissMenus() {
        if (actionMenu != null)
            actionMenu.dismiss();
        if (speedMenu != null)
            speedMenu.dismiss();
    }

    /**
     * Calls the three-argument super constructor with a default style attribute of 0, then builds
     * the whole view tree at once, so every findViewById below can rely on the inflated layout.
     */
    public MediaBottomControls(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews();
    }

    /**
     * Layout previews (edit mode) skip the broadcast and listener registration, because they have
     * no real playback to observe.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode())
            return;

        registerReceiver();

        MediaPlayback.addListener(this);
        PlaylistLibrary.addListener(this);
    }

    /**
     * Undoes what attach registered and releases both menus. Clearing the action menu's listener
     * and nulling the fields lets the popups go with the view. The menus are rebuilt only through
     * buildActionMenu (updateState or a CAPTIONS event) and the speed button.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode())
            return;

        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu.clear();
            actionMenu.setListener(null);
        }
        if (speedMenu != null) {
            speedMenu.resetAdapter();
        }

        unregisterReceiver();

        MediaPlayback.removeListener(this);
        PlaylistLibrary.removeListener(this);

        actionMenu = null;
        speedMenu = null;
    }

    /**
     * Rewrites the seek bar, time labels and skip buttons for a given position in milliseconds,
     * then refreshes the buffer bar and play button. Callers pass either the player position or
     * the user's drag position.
     */
    private void updateProgress(int position) {
        MediaPlayback playback = MediaPlayback.getInstance();
        if (playback == null) {
            return;
        }

        SeekBar seekbar = (SeekBar) findViewById(IdRes.nowplaying_seek);
        TextView elapsed = (TextView) findViewById(IdRes.nowplaying_elapsed);
        TextView elapsedTv = (TextView) findViewById(IdRes.nowplaying_elapsed_scrub);
        TextView remaining = (TextView) findViewById(IdRes.nowplaying_remaining);
        PlaylistItem item = playback.getCurrentItem();
        boolean isLiveBroadcast = playback.isLiveBroadcast();
        boolean isLongMedia = playback.isLongMedia();

        // Elapsed and remaining labels only make sense for long, non-live media; live streams show
        // their time through the scrub label instead.
        ViewUtils.setVisible(elapsed, !isLiveBroadcast && isLongMedia);
        ViewUtils.setVisible(remaining, !isLiveBroadcast && isLongMedia);

        PlayerState playbackState = playback.getPlaybackStateValue();
        boolean isPlaying = playback.isPlaying();
        // A bar counts as "seeking" while playback is held in keepPlaying or is preparing or
        // seeking, unless a hold-to-scan is running; this dims the time labels.
        boolean isSeeking = (playback.keepPlaying || playback.getPlaybackStateValue() == PlayerState.Preparing || playback.getPlaybackStateValue() == PlayerState.Seeking) && !playback.isScanning();

        // Duration comes from the player while it plays, otherwise from the item's active media
        // entry, which stores seconds. For example, 754.5 s becomes 754500 ms; with no item or no
        // active entry it stays 0.
        int duration = 0;
        if (item != null) {
            if (isPlaying) {
                duration = playback.getDuration();
            } else {
                duration = item.getActiveMediaItem() == null ? 0 : (int) (item.getActiveMediaItem().duration * 1000d);
            }
        }
        // Clamps the position so the remaining time never goes negative; with duration 0, any
        // position becomes 0.
        if (position > duration) {
            position = duration;
        }
        int end = duration - position;

        // A duration under one second, including the unknown case 0, gets a placeholder max of
        // 100000 so the bar still has a usable range.
        seekbar.setMax(duration < 1000 ? 100000 : duration);

        ImageButton rewindButton = (ImageButton) findViewById(IdRes.nowplaying_rewind);
        ImageButton ffwdButton = (ImageButton) findViewById(IdRes.nowplaying_forward);
        ViewUtils.setVisible(rewindButton, isLongMedia);
        ViewUtils.setVisible(ffwdButton, isLongMedia);

        boolean isLoading = playback.isPreparing() || playback.keepPlaying;
        // Skip buttons work only in a state where the player can seek, and never while loading;
        // disabled buttons are faded to 20% opacity.
        boolean enabled = !isLoading && (playbackState == PlayerState.Paused || playbackState == PlayerState.Prepared || playbackState == PlayerState.Started || playbackState == PlayerState.Seeking);
        ffwdButton.setEnabled(enabled);
        rewindButton.setEnabled(enabled);
        ffwdButton.setAlpha(enabled ? 1f : 0.2f);
        rewindButton.setAlpha(enabled ? 1f : 0.2f);

        // Progress is set before the loading override below, so the bar keeps the real position
        // while only the text gets the -1 placeholder.
        seekbar.setProgress(position);
        if (isLoading) {
            position = -1;
            end = -1;
        }

        String elapsedText = HeaderUtil.formatTime(position, true);
        String endText = HeaderUtil.formatTime(end, false);

        elapsed.setText(elapsedText);
        // For a live broadcast the scrub label shows the end text instead of the elapsed text.
        if (isLiveBroadcast) {
            elapsedTv.setText(endText);
        } else {
            elapsedTv.setText(elapsedText);
        }
        remaining.setText(endText);
        elapsed.setAlpha(isSeeking ? 0.2f : 1f);
        remaining.setAlpha(isSeeking ? 0.2f : 1f);

        updateBuffer();
        updatePlayButton();
    }

    /**
     * Shows the badge as live only while the cached state is Started. Long media must also be
     * within 11 seconds of its end: with duration 600000 ms, a position of 589000 or more is live
     * and 588999 is not. Other media that has started always counts as live.
     */
    private void updateLiveBadge() {
        LiveBadge badge = (LiveBadge) findViewById(IdRes.media_playback_live_badge);
        if (badge != null) {
            int progress = MediaPlayback.getInstance().getPosition();
            int duration = MediaPlayback.getInstance().getDuration();
            boolean live = false;
            if (playbackState == PlayerState.Started) {
                if (MediaPlayback.getInstance().isLongMedia()) {
                    live = progress >= duration - 11000;
                } else {
                    live = true;
                }
            }
            badge.setActive(live);
        }
    }

    /**
     * The && binds tighter than ||, so keepPlaying alone marks the button as loading. Otherwise
     * loading needs no scan running plus a preparing or seeking state or the player's playing
     * flag. While loading, the spinner view replaces the button and the button is disabled.
     */
    private void updatePlayButton() {
        MediaPlayback playback = MediaPlayback.getInstance();
        ImageButton item = (ImageButton) findViewById(IdRes.nowplaying_play);
        PlayerState state = playback.getPlaybackStateValue();

        boolean loading = playback.keepPlaying || !playback.isScanning() &&
                (state == PlayerState.Preparing || state == PlayerState.Seeking || playback.isPlayingFlag());

        item.setEnabled(!loading);
        // The pause icon is also chosen while loading, so once loading ends the icon already
        // matches a start of playback unless isPlaying reports otherwise.
        if (loading || playback.isPlaying()) {
            item.setImageResource(DrawableRes.nowplaying_button_pause);
        } else {
            item.setImageResource(DrawableRes.nowplaying_button_play);
        }

        ViewUtils.setVisible(findViewById(IdRes.nowplaying_play_loading), loading);
        ViewUtils.setVisible(item, !loading);
    }

    /**
     * Called on every refreshPlayer; the null checks let the same code run with layouts that lack
     * either button.
     */
    private void updateSkipIcons() {
        // switch to the 15-second skip drawables
        ImageButton prevSongButton = (ImageButton) findViewById(IdRes.nowplaying_rewind);
        if (prevSongButton != null) {
            prevSongButton.setImageResource(DrawableRes.nowplaying_button_rewind_15);
        }

        ImageButton nextSongButton = (ImageButton) findViewById(IdRes.nowplaying_forward);
        if (nextSongButton != null) {
            nextSongButton.setImageResource(DrawableRes.nowplaying_button_fastforward_15);
        }
    }

    /**
     * Refreshes the repeat entry's icon and title from the repeat mode. REPEAT_ALL keeps the
     * default repeat icon and changes only the title, while REPEAT_ONE swaps both.
     */
    private void updateRepeatItem(ActionMenuItem item) {
        MediaPlayback playback = MediaPlayback.getInstance();
        MediaPlayback.RepeatMode state = playback.getRepeatMode();
        // The repeat entry is marked off while repeat is off and on for one or all.
        item.setVisible(state != MediaPlayback.RepeatMode.REPEAT_NONE);

        // update repeat icons and text
        int icon = DrawableRes.nowplaying_actionmenu_repeat;
        int textId = StringResources.nowplaying_button_repeat;
        if (state == MediaPlayback.RepeatMode.REPEAT_ONE) {
            icon = DrawableRes.icon_actionmenu_repeatone;
            textId = StringResources.nowplaying_button_repeat_one;
        } else if (state == MediaPlayback.RepeatMode.REPEAT_ALL) {
            textId = StringResources.nowplaying_button_repeat_all;
        }
        item.setIcon(icon);
        item.setTitle(textId);
    }

    /**
     * Moves the floating scrub label so it centres over the thumb. The thumb's left edge is the
     * bar's left plus (bar width minus thumb width) times progress/max, shifted by the seek_bar
     * container's left. For example, a bar at x=20, 500 px wide, a 40 px thumb and progress 50 of
     * 100 give 20+230=250; a 60 px label is then placed at 250-30+20=240.
     */
    private void positionScrubIndicator(SeekBar seekbar) {
        View v = findViewById(IdRes.now_playing_scrub_indicator);
        double ratio = (double) seekbar.getProgress() / (double) seekbar.getMax();
        Drawable thumb = ContextCompat.getDrawable(getContext(), DrawableRes.scrubber_control_selector_holo);
        int thumbWidth = thumb.getIntrinsicWidth();
        View reference = findViewById(IdRes.seek_bar);
        int referenceLeft = reference != null ? reference.getLeft() : 0;
        int tx = (int) (referenceLeft + seekbar.getLeft() + (seekbar.getWidth() - thumbWidth) * ratio);

        v.setX(tx - (v.getWidth() / 2) + (thumbWidth / 2));
    }

    /**
     * The seek bar is shown only for long media, but progress is updated either way, because the
     * time labels and skip buttons also depend on it.
     */
    private void refreshSeekBar() {
        View seekbar = findViewById(IdRes.nowplaying_seek);

        ViewUtils.setVisible(seekbar, MediaPlayback.getInstance().isLongMedia());
        updateProgress(MediaPlayback.getInstance().getPosition());
    }

    /**
     * Shuffle is marked visible only while shuffle is on, in the same way that updateRepeatItem
     * marks repeat.
     */
    private void updateShuffleItem(ActionMenuItem item) {
        boolean shuffle = MediaPlayback.getInstance().isShuffleEnabled();
        item.setVisible(shuffle);
    }

    /**
     * In edit mode only the plain layout is inflated, because the data-bound path and the
     * listeners below need the MediaPlayback instance.
     */
    private void initViews() {
        if (isInEditMode()) {
            ViewUtils.inflate(LayoutRes.media_bottom_controls, this, getContext());
            return;
        }
        ViewDataBinding binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), LayoutRes.media_bottom_controls, this, true);
        // Binds the MediaPlayback instance into the layout's binding variable 9, so layout
        // expressions can read playback values directly.
        binding.setVariable(9, MediaPlayback.getInstance());
        ViewUtils.applyMarginPercent(binding, DimenRes.sdw_margin_percent_default);

        ImageButton menuButton = (ImageButton) findViewById(IdRes.media_action_menu_button);
        if (menuButton != null) {
            // The click handler holds this view only weakly and acts only if the action menu has
            // already been built.
            final WeakReference<MediaBottomControls> wr = new WeakReference<MediaBottomControls>(this);
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    MediaBottomControls controls = wr.get();
                    if (controls != null && controls.actionMenu != null)
                        controls.actionMenu.show();
                }
            });
        }

        Button speedButton = (Button) findViewById(IdRes.media_playback_speed);
        if (speedButton != null) {
            final WeakReference<MediaBottomControls> wr = new WeakReference<MediaBottomControls>(this);
            speedButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaBottomControls m = wr.get();
                    if (m == null)
                        return;

                    // Creates the speed sheet on first use.
                    if (m.speedMenu == null)
                        m.speedMenu = new SpeedSheet(MediaBottomControls.this.getContext());

                    m.speedMenu.show();
                }
            });
        }

        // Wiring must finish before updateState, which fills in views and builds the action menu
        // from the current playback.
        bindPlayButton();

        setupSkipButtons();
        setupSeekBar();

        updateState();
    }

    /**
     * Starts a download only when the current item resolves to an online file, and logs an
     * analytics event. Any other case, including an item already downloaded, downloading, or
     * absent, opens the "mediaDownloads" screen and closes the hosting Activity if the context is
     * one.
     */
    private void downloadCurrent() {
        PlaylistItem currentItem = MediaPlayback.getInstance().getCurrentItem();
        // Download state is resolved first so the check below sees the current state rather than a
        // stale one.
        PlaylistLibrary.resolveDownloadState(currentItem);

        if (currentItem != null && currentItem.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
            AnalyticsTracker.INSTANCE.trackEvent("download_started_from_player", null);
            PlaylistLibrary.downloadItem(currentItem);
        } else {
            NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * Reads the event type from the broadcast's "eventType" extra. Only CAPTIONS has an effect: it
     * rebuilds the action menu, so a caption entry appears once caption tracks exist.
     */
    private MediaPlayback.PlaybackEventType handleEvent(Intent intent) {
        MediaPlayback.PlaybackEventType eventType = (MediaPlayback.PlaybackEventType) intent.getSerializableExtra("eventType");

        switch (eventType) {
            case CAPTIONS:
                buildActionMenu();
                break;
        }
        return eventType;
    }

    /**
     * The id array lets more views share this view's onClick; at present only the play button is
     * bound.
     */
    private void bindPlayButton() {
        int[] viewIds = {IdRes.nowplaying_play};

        for (int id : viewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Padding and thumb offset of half the thumb width keep the thumb fully inside the bar at
     * progress 0 and at max, which positionScrubIndicator's maths assumes. A missing drawable
     * counts as width 0.
     */
    private void setupSeekBar() {
        SeekBar seekbar = (SeekBar) findViewById(IdRes.nowplaying_seek);
        Drawable thumb = ContextCompat.getDrawable(getContext(), DrawableRes.scrubber_control_selector_holo);
        int thumbWidth = thumb != null ? thumb.getIntrinsicWidth() : 0;
        seekbar.setThumbOffset(thumbWidth / 2);
        seekbar.setPadding(thumbWidth / 2, 0, thumbWidth / 2, 0);
        seekbar.setOnSeekBarChangeListener(this);
    }

    /**
     * Both skip buttons share one touch listener that branches on the view id. A tap skips once
     * and refreshes the player. A hold starts a scan (rewind scans backward with true) and shows
     * the loading state, and the release ends the scan. Repeats during a hold do nothing.
     */
    private void setupSkipButtons() {
        final WeakReference<MediaBottomControls> controlsRef = new WeakReference<MediaBottomControls>(this);
        RepeatTouchListener skipListener = new RepeatTouchListener(getContext()) {

            @Override
            public void onRelease(View item) {
                MediaPlayback.getInstance().endScan();
            }

            @Override
            public void onHoldRepeat(View item) {

            }

            @Override
            public void onTap(View item) {
                int id = item.getId();

                if (id == IdRes.nowplaying_forward) {
                    MediaPlayback.getInstance().fastForward();
                } else if (id == IdRes.nowplaying_rewind) {
                    MediaPlayback.getInstance().rewind();
                }

                // The weak reference may have been cleared if this view was collected while a
                // touch was in progress.
                if (controlsRef.get() != null)
                    controlsRef.get().refreshPlayer();
            }

            @Override
            public void onHold(View item) {
                int id = item.getId();

                if (id == IdRes.nowplaying_rewind) {
                    MediaPlayback.getInstance().scan(true);
                } else if (id == IdRes.nowplaying_forward) {
                    MediaPlayback.getInstance().scan(false);
                }

                if (controlsRef.get() != null)
                    controlsRef.get().updatePlayButton();
            }
        };

        ImageButton rewindButton = (ImageButton) findViewById(IdRes.nowplaying_rewind);
        if (rewindButton != null) {
            rewindButton.setOnTouchListener(skipListener);
        }

        ImageButton ffwdButton = (ImageButton) findViewById(IdRes.nowplaying_forward);
        if (ffwdButton != null) {
            ffwdButton.setOnTouchListener(skipListener);
        }
    }

    /**
     * The default tint is white at 70% alpha. The brand colour is tried only in video mode.
     */
    private void applyBrandColor() {
        // pick a brand color or white
        int color = ColorUtils.withAlpha(0xFFFFFFFF, 0.70f);

        if (MediaPlayback.getInstance().videoMode) {
            int brand = 0;

            // A missing palette or primary value leaves brand at 0, which the check below treats
            // as "no brand colour".
            ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
            if (palette != null && palette.primary != null) {
                brand = ColorUtils.parseColor(palette.primary);
            }

            // if it's present and differs from black, use it.
            if (brand != 0 && ColorUtils.isContrasting(brand, 0xFF000000)) {
                color = brand;
            }
        }

        SeekBar seekBar = ((SeekBar) findViewById(IdRes.nowplaying_seek));
        ViewUtils.tintSeekBar(seekBar, color);
    }

    /**
     * Rebuilds the overflow menu from the current playback: an audio/video switch, shuffle and
     * repeat for playlists of more than one item, share, download, and closed captions. Each is
     * added only when it applies. An existing menu is cleared and reused, keeping its listener.
     * The menu button is hidden when no entry was added.
     */
    private void buildActionMenu() {
        ImageButton menuButton = (ImageButton) findViewById(IdRes.media_action_menu_button);
        if (menuButton == null)
            return;

        if (actionMenu != null)
            actionMenu.clear();
        else {
            actionMenu = new ActionMenu(getContext());
            actionMenu.setListener(this);
        }

        if (MediaPlayback.getInstance().hasVideoAndAudio()) {
            ActionMenuItem item = new ActionMenuItem(IdRes.menuitem_audiovideoswitch, StringResources.media_actionmenu_switchtoaudio, DrawableRes.icon_actionmenu_switch_audio);
            actionMenu.addItem(item);
        }

        int playlistSize = MediaPlayback.getInstance().getPlaylistSize();
        if (playlistSize > 1) {
            ActionMenuItem item = new ActionMenuItem(IdRes.menuitem_shuffle, StringResources.nowplaying_button_shuffle, DrawableRes.nowplaying_actionmenu_shuffle);
            actionMenu.addItem(item);

            // The repeat entry is added without an icon; updateMenuItems sets the icon and title
            // from the repeat mode straight after.
            item = new ActionMenuItem(IdRes.menuitem_repeat, StringResources.nowplaying_button_repeat, 0);
            actionMenu.addItem(item);
        }

        if (MediaPlayback.getInstance().isShareable()) {
            ActionMenuItem item = new ActionMenuItem(IdRes.menuitem_share, StringResources.button_share, DrawableRes.nowplaying_actionmenu_share);
            actionMenu.addItem(item);
        }

        if (MediaPlayback.getInstance().isPlayingDownloadableAudio()) {
            ActionMenuItem item = new ActionMenuItem(IdRes.menuitem_download, StringResources.nowplaying_button_download, 0);
            actionMenu.addItem(item);
        }

        boolean hasCaptions = false;
        // Captions count as present when any track group's first format is WebVTT; later formats
        // in a group are not checked.
        TrackGroupArray tracks = MediaPlayback.getInstance().getPlayer().getCurrentTrackGroups();
        int count = tracks != null ? tracks.length : 0;
        for (int i = 0; i < count; i++) {
            TrackGroup g = tracks.get(i);
            Format f = g != null ? g.getFormat(0) : null;
            String mime = f != null ? f.sampleMimeType : null;
            if ("text/vtt".equals(mime)) {
                hasCaptions = true;
                break;
            }
        }

        if (hasCaptions) {
            ActionMenuItem item = new ActionMenuItem(IdRes.menuitem_closedcaption, StringResources.nowplaying_button_closedcaption, DrawableRes.icon_actionmenu_closedcaption);
            actionMenu.addItem(item);
        }

        // Entries are created with default look, so this pass applies visibility, icons and titles
        // from the current state.
        updateMenuItems();

        ViewUtils.setVisible(menuButton, actionMenu.size() > 0);
    }

    /**
     * Dispatches each menu entry to the updater for its id. It is called after building and after
     * any toggle, so the menu reflects the new state without a rebuild.
     */
    private void updateMenuItems() {
        if (actionMenu != null) {
            for (int index = 0; index < actionMenu.size(); index++) {
                ActionMenuItem item = actionMenu.getItem(index);
                if (item.getId() == IdRes.menuitem_audiovideoswitch) {
                    updateSwitchItem(item);
                } else if (item.getId() == IdRes.menuitem_closedcaption) {
                    updateCaptionItem(item);
                } else if (item.getId() == IdRes.menuitem_download) {
                    updateDownloadItem(item);
                } else if (item.getId() == IdRes.menuitem_repeat) {
                    updateRepeatItem(item);
                } else if (item.getId() == IdRes.menuitem_share) {
                    item.setVisible(true);
                } else if (item.getId() == IdRes.menuitem_shuffle) {
                    updateShuffleItem(item);
                }
            }
        }
    }

    private void updateSwitchItem(ActionMenuItem item) {
        item.setVisible(true);
        boolean isVideo = MediaPlayback.getInstance().videoMode;
        item.setIcon(isVideo ? DrawableRes.icon_actionmenu_switch_audio : DrawableRes.icon_actionmenu_switch_video);
        item.setTitle(isVideo ? StringResources.media_actionmenu_switchtoaudio : StringResources.media_actionmenu_switchtovideo);
    }

    /**
     * Shows buffered progress on the seek bar's secondary track and snaps it to the end when
     * within 2% of max. For example, with max 300000 a buffered 295000 is 5000 short, under 6000,
     * so it shows as 300000. Values past max are also clamped.
     */
    private void updateBuffer() {
        SeekBar mSeekbar = (SeekBar) findViewById(IdRes.nowplaying_seek);
        int progress = MediaPlayback.getInstance().getBufferedPosition();
        int max = mSeekbar.getMax();

        if (progress > max || (max - progress) < (max * .02))
            progress = max;

        mSeekbar.setSecondaryProgress(progress);
    }

    /**
     * The caption entry is marked visible only while captions are switched on, mirroring the
     * shuffle and repeat toggles.
     */
    private void updateCaptionItem(ActionMenuItem item) {
        item.setVisible(MediaPlayback.getInstance().isMediaControlsVisible());
    }

    /**
     * Moves progress to the item's last played position, but not while the player holds
     * keepPlaying, seeks, scans, or the user drags the bar, so a jump does not fight those. Skip
     * icons and the speed label are refreshed every time.
     */
    private void refreshPlayer() {
        MediaPlayback playbackState = MediaPlayback.getInstance();
        PlaylistItem item = playbackState.getCurrentItem();
        if (!playbackState.keepPlaying && item != null && playbackState.getPlaybackStateValue() != PlayerState.Seeking && !playbackState.isScanning() && !playbackState.isTrackSelectionVisible()) {
            updateProgress(item.lastPlayedPosition);
        }
        updateSkipIcons();
        Button speedButton = (Button) findViewById(IdRes.media_playback_speed);
        if (speedButton != null)
            speedButton.setText(HeaderUtil.formatValue(MediaPlayback.getInstance().getPlaybackSpeed()));
    }

    /**
     * Chooses among three looks: downloaded, downloading (pending or in progress), or the default
     * download prompt, which also covers no current item.
     */
    private void updateDownloadItem(ActionMenuItem item) {
        int iconResId = DrawableRes.icon_actionmenu_download;
        int textResId = StringResources.nowplaying_button_download;

        PlaylistItem playlistItem = MediaPlayback.getInstance().getCurrentItem();
        if (playlistItem != null) {
            if (playlistItem.isDownloadComplete()) {
                iconResId = DrawableRes.icon_actionmenu_downloaded;
                textResId = StringResources.nowplaying_button_downloaded;

            } else {
                PlaylistItem.DownloadState downloadState = playlistItem.downloadState;

                if (downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING
                        || downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                    iconResId = DrawableRes.icon_actionmenu_downloading;
                    textResId = StringResources.nowplaying_button_downloading;
                }
            }
        }

        item.setVisible(true);
        item.setIcon(iconResId);
        item.setTitle(textResId);
    }

    /**
     * Wraps the playback's sharing intent in a system chooser titled "Share via" and starts it
     * from this view's context.
     */
    public void shareMedia() {
        Intent shareIntent = Intent.createChooser(MediaPlayback.getInstance().getSharingData().getIntent(), "Share via");
        getContext().startActivity(shareIntent);
    }

    /**
     * Download and share are ignored while keepPlaying is set. Toggles refresh the menu in place
     * and return true. Download and share run their action but leave the result false, as does any
     * unknown id.
     */
    @Override
    public boolean onItemClicked(ActionMenu menu, ActionMenuItem item) {
        if (MediaPlayback.getInstance().keepPlaying && (item.getId() == IdRes.menuitem_download || item.getId() == IdRes.menuitem_share))
            return false;

        boolean processed = false;

        if (item.getId() == IdRes.menuitem_audiovideoswitch) {
            MediaPlayback.getInstance().toggleAudioVideo();
            processed = true;
        } else if (item.getId() == IdRes.menuitem_closedcaption) {
            MediaPlayback.getInstance().setMediaControlsVisible(!MediaPlayback.getInstance().isMediaControlsVisible());
            updateMenuItems();
            processed = true;
        } else if (item.getId() == IdRes.menuitem_download) {
            downloadCurrent();
        } else if (item.getId() == IdRes.menuitem_share) {
            shareMedia();
        } else if (item.getId() == IdRes.menuitem_shuffle) {
            MediaPlayback.getInstance().setShuffle(!MediaPlayback.getInstance().isShuffleEnabled());
            updateMenuItems();
            processed = true;
        } else if (item.getId() == IdRes.menuitem_repeat) {
            MediaPlayback.getInstance().cycleRepeatMode();
            updateMenuItems();
            processed = true;
        }


        return processed;
    }

        /**
         * The percent value is not used; updateBuffer reads the buffered position in milliseconds
         * itself.
         */
        @Override
    public void onBufferedChanged(int percent) {
        updateBuffer();
    }

    /**
     * Only user drags are handled here; programmatic progress changes come from updateProgress and
     * would otherwise loop back into it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            updateProgress(progress);
            positionScrubIndicator(seekBar);
        }
    }

    /**
     * Scanning moves the position without normal position callbacks getting through, because
     * onPositionChanged skips them during a scan.
     */
    @Override
    public void onScan(MediaPlayback playbackState) {
        updateProgress(playbackState.getPosition());
    }

    /**
     * The play button is refreshed first, so the loading state set while seeking clears before the
     * time labels update.
     */
    @Override
    public void onSeekComplete(MediaPlayback playbackState) {
        updatePlayButton();
        updateProgress(playbackState.getPosition());
    }

    /**
     * Setting track selection visible blocks refreshPlayer and onPositionChanged from moving the
     * bar under the user's finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        MediaPlayback.getInstance().setTrackSelectionVisible(true);
        findViewById(IdRes.now_playing_scrub_indicator).setVisibility(View.VISIBLE);
    }

    /**
     * Seeks to the dropped position. If that lies beyond the buffered range, the play button is
     * refreshed at once so its loading state can show. The flag is cleared last, after the seek is
     * issued, so position updates resume only once the target is set.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ViewUtils.setVisible(findViewById(IdRes.now_playing_scrub_indicator), false, getContext());

        MediaPlayback.getInstance().seekTo(seekBar.getProgress());
        if (MediaPlayback.getInstance().getBufferedPosition() < seekBar.getProgress())
            updatePlayButton();

        MediaPlayback.getInstance().setTrackSelectionVisible(false);
    }

    @Override
    public void onClick(View v) {
        // Play taps are ignored while the player holds keepPlaying, matching the disabled state
        // updatePlayButton sets then.
        boolean isLoading = MediaPlayback.getInstance().keepPlaying;
        if (isLoading && v.getId() == IdRes.nowplaying_play) {
            return;
        }

        if (v.getId() == IdRes.nowplaying_play) {
            MediaPlayback.getInstance().togglePlayPause();
            updatePlayButton();
        }
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback playback) {
        PlaylistItem currentItem = MediaPlayback.getInstance().getCurrentItem();
        if (currentItem == null || currentItem.matches(item)) {
            refreshPlayer();
            updatePlayButton();
        }
    }

    /**
     * Only the download entry depends on item changes, so only it is refreshed, and only for the
     * current item.
     */
    @Override
    public void onItemUpdated(PlaylistItem playlistItem) {
        if (playlistItem != null && playlistItem.matches(MediaPlayback.getInstance().getCurrentItem()) && actionMenu != null) {
            for (int index = 0; index < actionMenu.size(); index++) {
                ActionMenuItem item = actionMenu.getItem(index);
                if (item.getId() == IdRes.menuitem_download) {
                    updateDownloadItem(item);
                }
            }
        }
    }

    /**
     * Central refresh. It records the new player state, rebuilds the menu and tint on the first
     * call (previous state Idle) or whenever the player is preparing, then updates progress, play
     * button, seek bar and live badge. updateLiveBadge runs last because it reads the state stored
     * here.
     */
    public void updateState() {
        PlayerState prev = this.playbackState;

        this.playbackState = MediaPlayback.getInstance().getPlaybackStateValue();

        if (prev == PlayerState.Idle || playbackState == PlayerState.Preparing) {
            buildActionMenu();
            applyBrandColor();
        }

        refreshPlayer();
        updatePlayButton();
        refreshSeekBar();
        updateLiveBadge();
    }

    @Override
    public void onLibraryChanged() {

    }

    @Override
    public void onPlayerStateChanged(PlayerState playbackState) {

    }

    /**
     * The progress argument drives the bar; the secondary progress is ignored, and updates are
     * skipped during seeking, scanning or a user drag, as in refreshPlayer.
     */
    @Override
    public void onPositionChanged(PlaylistItem playlistItem, int progress, int secondaryProgress) {
        MediaPlayback playback = MediaPlayback.getInstance();
        if (playback.getPlaybackStateValue() != PlayerState.Seeking && !playback.isScanning() && !MediaPlayback.getInstance().isTrackSelectionVisible())
            updateProgress(progress);
    }
}
