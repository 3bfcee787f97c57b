/*
 * Bottom-sheet list of the playback playlist: tapping the current item toggles play/pause, and
 * tapping any other selects that index, with the sheet left open. The adapter is built lazily over
 * the list MediaPlayback returns. resetAdapter rebuilds it against the current playlist, and
 * refreshAdapter only redraws the rows.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.R;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BaseBottomSheetDialog;

import java.util.List;

public class PlaylistSheet extends BaseBottomSheetDialog implements AdapterView.OnItemClickListener {

    private PlaylistAdapter adapter;

    public PlaylistSheet(Context context) {
        super(context);
        setContentView(R.layout.bottom_sheet);
        ListView lv = findViewById(android.R.id.list);
        if (lv != null) {
            lv.setAdapter(obtainAdapter());
            lv.setOnItemClickListener(this);
        }
    }

    /**
     * Lazily creates the adapter once; resetAdapter clears the field to force a new one.
     */
    private PlaylistAdapter obtainAdapter() {
        if (adapter == null) {
            adapter = new PlaylistAdapter(getContext(), MediaPlayback.getInstance().getPlaylist());
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A position outside the adapter's range closes the sheet instead of selecting.
        if (i < 0 || i >= obtainAdapter().getCount()) {
            dismiss();
            return;
        }
        List<PlaylistItem> playlist = MediaPlayback.getInstance().getPlaylist();
        PlaylistItem currentItem = MediaPlayback.getInstance().getCurrentItem();
        // The index is checked again against the live playlist, which can differ from the
        // adapter's count.
        if (playlist.size() > i) {
            PlaylistItem item = playlist.get(i);
            if (item.matches(currentItem)) {
                MediaPlayback.getInstance().togglePlayPause();
            } else {
                MediaPlayback.getInstance().selectIndex(i);
            }
        }
    }

    public void resetAdapter() {
        adapter = null;
        ListView lv = findViewById(android.R.id.list);
        if (lv != null) {
            lv.setAdapter(obtainAdapter());
        }
    }

    public void refreshAdapter() {
        obtainAdapter().notifyDataSetChanged();
    }

    // Adapter to display the playlist items.
    private static class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
        private static final int rowLayout = R.layout.now_playing_playlist_row;

        /**
         * Each row is the playlist entry at that position.
         */
        public PlaylistAdapter(Context context, List<PlaylistItem> objects) {
            super(context, rowLayout, objects);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Positions past the end yield null rather than a row.
            if (i >= getCount()) {
                return null;
            }
            if (view == null) {
                view = ViewUtils.inflate(rowLayout, null, getContext());
            }
            PlaylistItem item = getItem(i);
            int currentIndex = MediaPlayback.getInstance().getPlaylistIndex();

            // Track numbers are one-based, so position 0 shows "1".
            ViewUtils.setText(view, R.id.row_track_number, Integer.toString(i + 1), false);
            ViewUtils.setText(view, R.id.row_track_title, item.title, false);
            boolean playing = i == currentIndex;
            if (playing) {
                ViewUtils.setTint(view.findViewById(R.id.row_playing_indicator),
                        ColorUtils.getContrastingColor(ApplicationInstance.getCurrentInstance().getTintColor()));

            }
            // Set on every call, because recycled rows may still show the indicator from another
            // position.
            ViewUtils.setVisible(view.findViewById(R.id.row_playing_indicator), playing);
            return view;
        }
    }
}
