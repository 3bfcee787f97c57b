/*
 * Lists the downloaded playlist items as rows and plays a fully downloaded item when it is tapped.
 * onCreateView builds the adapter from PlaylistLibrary's items and registers for library changes,
 * onResume registers for playback events and restarts downloads, and onDestroyView unregisters
 * both. Library and playback callbacks refresh the adapter, and the empty-state background is
 * shown exactly when the library holds no items. While the adapter's action mode is active, taps
 * change the selection instead of starting playback.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.structure.ColorRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.TopBarColorizer;
import com.lanmetra.util.ViewUtils;

import com.bumptech.glide.Glide;

import java.util.List;

public class MediaDownloadsFragment extends GridFragment implements PlaylistLibrary.Listener, MediaPlayback.PlaybackListener {

    /**
     * Created by setupTableRowAdapter and set to null in onDestroy; onItemUpdated returns early
     * while it is null.
     */
    private NowPlayingDownloadsAdapter adapter;

    public static final String TAG = "MediaDownloadsFragment";

    public MediaDownloadsFragment() {
        super();
    }

    /**
     * Android lint flags fragments with non-default constructors; this one hands the navigation
     * handler to GridFragment, while the no-argument constructor remains for system re-creation.
     */
    @SuppressLint("ValidFragment")
    public MediaDownloadsFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getBackgroundResourceId() {
        return ColorRes.transparent;
    }

    @Override
    public int getLayoutResourceId() {
        return LayoutRes.now_playing_downloads_grid;
    }

    @Override
    public TopBarColorizer.Builder getThemeBuilderForBottomBar() {
        // Starts from the inherited bottom-bar theme, clears its palette key and fixes a white
        // primary color with a black accent.
        return super.getThemeBuilderForBottomBar().setPaletteKey(null).setPrimaryColor(Color.WHITE).setPrimaryAccentColor(Color.BLACK);
    }

    @Override
    public void initializeContent() {
        setupTableRowAdapter();
        showContent();
    }

    @Override
    public void onClick(View view) {
        // In selection mode a tap only toggles the row's selection and never starts playback.
        if (adapter.isActionModeActive()) {
            adapter.toggleSelection(view);
        } else if (canClickItem(view)) {
            PlaylistItem selectedItem = (PlaylistItem) view.getTag();
            // The row's tag is read as its PlaylistItem; taps on items whose download is not
            // complete do nothing.
            if (selectedItem != null && selectedItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                // first check if we're trying to play the current item
                String currentIdentifier = MediaPlayback.getInstance().getCurrentItem() != null ? MediaPlayback.getInstance().getCurrentItem().getIdentifier() : null;

                // if the selected item is already the current one then play it, otherwise queue it
                if (currentIdentifier != null && currentIdentifier.equals(selectedItem.getIdentifier())) {
                    // Tapping the item that is already current resumes or prepares it without
                    // rebuilding the queue.
                    MediaPlayback.getInstance().startOrPrepare();
                } else {
                    // The whole library list becomes the queue, starting at the tapped item, and
                    // the play-when-ready flag is set before the queue changes; tapping the third
                    // item gives position 2.
                    MediaPlayback.getInstance().playWhenReady = true;
                    int position = PlaylistLibrary.getItems().indexOf(selectedItem);
                    // If the item is no longer in the library, indexOf gives -1 and the queue is
                    // left as it was, but navigation below still happens.
                    if (position != -1) MediaPlayback.getInstance().setQueue(PlaylistLibrary.getItems(), position, false);
                }

                // Both branches open the playlist screen for a completed download.
                MediaPlayback.getInstance().navigateToPlaylist(getContext());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        initializeContent();
        // Registered only after the adapter exists, because onLibraryChanged uses the adapter
        // without checking it for null.
        PlaylistLibrary.addListener(this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter = null;
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed before the view is torn down; the playback listener was added
        // in onResume.
        PlaylistLibrary.removeListener(this);
        MediaPlayback.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (adapter == null) return;

        adapter.refreshItems();
    }

    @Override
    public void onLibraryChanged() {
        // Uses the UI-thread variant of setVisible and passes the activity; the background is
        // visible when the item count is 0.
        ViewUtils.setVisibleOnUiThread(findViewById(IdRes.downloads_background), PlaylistLibrary.getItems().size() == 0, getActivity());
        adapter.refreshItems();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback playback) {
    }

    @Override
    public void onScan(MediaPlayback playback) {
    }

    public void onPlaybackComplete(PlaylistItem item) {
        adapter.refreshItems();
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        // Other states, such as Started or Paused, do not redraw the rows.
        if (state == PlayerState.Prepared || state == PlayerState.Idle) {
            adapter.refreshItems();
        }
    }

    @Override
    public void onPositionChanged(PlaylistItem item, int position, int totalDuration) {
        // Position ticks redraw the rows only for downloaded items, so progress on other items is
        // ignored here.
        if (item != null && item.isDownloadComplete()) {
            adapter.refreshItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so downloads are restarted each time the screen comes back.
        MediaPlayback.addListener(this);
        PlaylistLibrary.restartDownloads();
    }

    @Override
    public void onBufferedChanged(int percentage) {
    }

    @Override
    public void onSeekComplete(MediaPlayback instance) {
    }

    @Override
    protected void setupTableRowAdapter() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        Log.d("MediaDownloadsFragment", "Setting up adapter with " + items.size() + "items");

        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Rows;
        // A 16:9 indicator gives a width-to-height ratio of about 1.78.
        options.itemOptions.indicatorAspectRatio = 16.0f / 9.0f;
        options.applyLightTheme();
        // Validated after style, aspect ratio and theme are set, so the check sees the final
        // options.
        options.validate();
        adapter = new NowPlayingDownloadsAdapter(getActivity(), getRecyclerView(), this, options, Glide.with(this), items);
        setRecyclerViewAdapter(adapter);
        // Shows the empty-state background when the library has 0 items and hides it otherwise.
        ViewUtils.setVisible(findViewById(IdRes.downloads_background), PlaylistLibrary.getItems().size() == 0);
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }
}
