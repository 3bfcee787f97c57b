/*
 * Keeps one process-wide library of playlist items saved for offline use and drives their
 * downloads through DownloadManager. The library is saved as Base64-encoded JSON in the app
 * preferences. Static state is shared by every caller: an ordered item list, a map keyed by audio
 * URL, the listeners, and a flag that holds back download restarts. The single instance is built
 * when the class loads. It restores saved state, registers for playback callbacks and schedules a
 * delayed restart of unfinished downloads. downloadItem puts an item at the front of the list,
 * rebuilds the map and queues album art and then audio; the download callbacks update the item,
 * save, broadcast a local intent and notify listeners. A one-time background migration moves
 * legacy file paths while restarts are held back.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.FileUtil;

import app.structure.StringResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import download.DownloadManager;

/**
 * The single instance is the listener for both interfaces: load passes it to DownloadManager, and
 * the constructor registers it with MediaPlayback.
 */
public class PlaylistLibrary implements DownloadManager.DownloadListener, MediaPlayback.PlaybackListener {

    /**
     * Intent extra that carries the item's audio URL string in each broadcast.
     */
    public static final String DOWNLOAD_KEY = "downloadKey";
    /**
     * Action of the local broadcast sent whenever an item's download state changes or it is
     * removed.
     */
    public static final String EVENT_TAG = "mediaDownloadEvent";
    /**
     * Prefix of the per-item sharing preference keys, which getSharingDataKey builds as prefix, a
     * dash, then the audio URL.
     */
    public static final String SHARING_KEY_ITEM = "SharingDataTrack";
    public static final String SHARING_KEY_MEDIA_PLAYER = "SharingDataAudioPlayer";

    /**
     * Preference key that holds the whole library as Base64 text.
     */
    private static final String MEDIA_LIBRARY_FILE_NAME = "AudioTrackDownloadManager";
    /**
     * Subdirectory name passed to DownloadManager.getDownloadPath for every file this class
     * downloads.
     */
    private static final String PLAYLIST_ITEM_DOWNLOAD_DIR_NAME = "AudioTrack";
    /**
     * Preference flag that is set to true once migration has finished, or once a scan found
     * nothing to migrate.
     */
    private static final String PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY = "TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED";
    private static final String TAG = "PlaylistLibrary";
    /**
     * Thirty seconds in milliseconds, used both for the first restart and for each retry while
     * restarts are held back.
     */
    private static final long RESTART_DOWNLOAD_DELAY = 30 * 1000;

    /**
     * A derived cache of playlistItems that only notifyLibraryChanged rebuilds. If two items share
     * a key, the later one in the list wins, and an item with no audio URL is stored under the
     * null key.
     */
    private static HashMap<String, PlaylistItem> itemMap = new HashMap<>();
    /**
     * List order is the library order. New downloads are inserted at index 0 and moveItem reorders
     * the list.
     */
    private static ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
    /**
     * addListener keeps this list free of duplicates.
     */
    private static ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * While this is true, restartDownloads reposts itself every thirty seconds instead of doing
     * any work.
     */
    private static boolean restartDownloadsSuppressed = false;
    /**
     * This must stay after the collections above, because static fields are set up in source order
     * and the constructor calls restoreState, which fills playlistItems and itemMap.
     */
    private static PlaylistLibrary instance = new PlaylistLibrary();

    /**
     * Time of the last saveState in milliseconds. It throttles saves of the playback position, and
     * onSeekComplete resets it to zero.
     */
    private long lastStateSavedTimestamp = 0;

    /**
     * onLibraryChanged fires after the key map has been rebuilt, and onItemUpdated fires on each
     * download state or progress change of a single item.
     */
    public interface Listener {
        void onLibraryChanged();
        void onItemUpdated(PlaylistItem item);
    }

    /**
     * Shown under its TAG so the migration task can find it again through whichever activity is
     * current and update or dismiss it.
     */
    public static class DownloadMigrationFragment extends DialogFragment {

        public static final String TAG = "DownloadMigration";

        /**
         * Returns null while the fragment has no dialog, so callers check for null before using
         * it.
         */
        public ProgressDialog getProgressDialog() {
            return (ProgressDialog)getDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(TheChurchApp.getAppContext().getResources()
                .getString(StringResources.dialog_audio_download_migration_message));
            // The maximum is the item count, which matches the progress values from 1 to n that
            // the migration publishes.
            progressDialog.setMax(PlaylistLibrary.getPlaylistItems().size());
            return progressDialog;
        }
    }

    /**
     * Restores the saved items and rebuilds the map before any download or playback callback can
     * arrive.
     */
    private PlaylistLibrary() {

        restoreState();
        // Registration sends position, completion and seek events to this instance so it can save
        // playback positions.
        MediaPlayback.addListenerInternal(this, true);

        // wait a little while before resuming any old downloads
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartDownloads();
            }
        }, RESTART_DOWNLOAD_DELAY);
    }

    /**
     * Only the URL is sent, so receivers look the item up through getItem to read its state.
     */
    private void broadcastState(PlaylistItem item) {
        Intent intent = new Intent(EVENT_TAG);
        intent.putExtra(DOWNLOAD_KEY, item.getAudioUrlString());

        // broadcast the download state so it can be received by any interested receivers
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Null listeners are skipped here, which notifyLibraryChanged does not do.
     */
    private void notifyItemUpdated(PlaylistItem item) {
        for(Listener listener : listeners) {
            if (listener != null) {
                listener.onItemUpdated(item);
            }
        }
    }

    /**
     * Set to true only while the migration task runs and cleared again in its onPostExecute.
     */
    static void setRestartDownloadsSuppressed(boolean isSuppressed) {
        restartDownloadsSuppressed = isSuppressed;
    }

    /**
     * Initiates the migration of any old downloaded audio to the new location.
     *
     * activity is used to show a progress dialog while the migration runs
     */
    public static void checkAndMigrateMediaDownloads(final Activity activity) {
        // Runs only while the completion flag is unset and write permission is granted. Otherwise
        // nothing happens and the flag stays unset, so a later call tries again.
        SharedPreferences prefs = TheChurchApp.getPreferences();
        if (!prefs.getBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, false) &&
            TheChurchApp.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The scan stops at the first item that still has legacy file paths.
            boolean needsMigrate = false;
            for (PlaylistItem item : playlistItems) {
                if (PlaylistUtil.hasLegacyFilePaths(item)) {
                    needsMigrate = true;
                    break;
                }
            }

            if (!needsMigrate) {
                // With no legacy paths there is nothing to move, so the flag is set and later
                // calls skip the scan.
                prefs.edit().putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true).apply();
                return;
            }

            // A fragment already under this tag means a migration dialog is showing, so no second
            // task is started.
            if (activity != null) {
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager.findFragmentByTag(DownloadMigrationFragment.TAG) != null) {
                    // if the dialog already exists just return
                    return;
                }
            }

            // Holds back restartDownloads so that no downloads are reloaded while file paths are
            // being moved; onPostExecute clears the flag even if the task failed.
            setRestartDownloadsSuppressed(true);
            // With zero or one item, or with no activity, the migration runs without a dialog.
            if (playlistItems.size() > 1 && activity != null) {
                DownloadMigrationFragment migrationFragment = new DownloadMigrationFragment();
                migrationFragment.setCancelable(false);
                migrationFragment.show(activity.getFragmentManager(), DownloadMigrationFragment.TAG);
            }

            // Run on the thread-pool executor, so it does not wait behind other serial AsyncTasks.
            new AsyncTask<Void, Integer, Void>() {

                protected Void doInBackground(Void... params) {
                    try {
                        for (PlaylistItem item : getPlaylistItems()) {
                            PlaylistUtil.migrateLegacyFilePaths(item);
                            // Publishes the 1-based position of the item. For example, the third
                            // of five items publishes 3 and the dialog shows 3 of 5; indexOf
                            // returns the first match if an item appears twice.
                            publishProgress(getPlaylistItems().indexOf(item) + 1);
                        }

                        // The legacy directory's files are deleted only after every item has been
                        // migrated, and then the directory itself is deleted.
                        File legacyDownloadDir = PlaylistUtil.getLegacyDirectoryWithFriendlyName();
                        if (legacyDownloadDir != null) {
                            for (File file : legacyDownloadDir.listFiles()) {
                                file.delete();
                            }
                            legacyDownloadDir.delete();
                        }
                        // The flag is set only when every step above succeeded. Any exception
                        // skips it, so the migration runs again on a later call.
                        TheChurchApp.getPreferences()
                            .edit()
                            .putBoolean(PLAYLIST_ITEM_MIGRATION_COMPLETED_KEY, true)
                            .apply();
                    } catch (Exception e) {
                        Log.e(TAG, "Audio download migration interrupted: " + e.getMessage());
                    }

                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Runs on the main thread and lets the restart retry loop go ahead at its next
                    // tick.
                    setRestartDownloadsSuppressed(false);

                    // The fragment is found through the current activity, because the activity
                    // that started the task may no longer exist.
                    Activity activity = TheChurchApp.getCurrentActivity();
                    if (activity == null) {
                        return;
                    }

                    DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager()
                        .findFragmentByTag(DownloadMigrationFragment.TAG);

                    if (fragment != null &&
                        fragment.getProgressDialog() != null &&
                        fragment.getProgressDialog().isShowing()) {

                        fragment.dismiss();
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    // Progress is dropped when no activity is current or the dialog is missing;
                    // the migration itself carries on.
                    Activity activity = TheChurchApp.getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    DownloadMigrationFragment fragment = (DownloadMigrationFragment) activity.getFragmentManager()
                        .findFragmentByTag(DownloadMigrationFragment.TAG);
                    if (fragment != null && fragment.getProgressDialog() != null) {
                        fragment.getProgressDialog().setProgress(progress[0]);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Items that are still queued for download are left alone. Everything else that is in the
     * library is removed from the list and the player, announced, and its files deleted. States
     * not listed here, such as ONLINE_FILE and UNKNOWN, are ignored.
     */
    public static void deleteItem(PlaylistItem item, boolean silent) {

        switch (item.downloadState) {
            case DOWNLOAD_PENDING:
            case DOWNLOAD_IN_PROGRESS:
                // if the item is currently in the download queue, it is not deleted here
                if (!DownloadManager.isQueued(NetUtil.encodeUrl(item.getAudioUrl(), null))) {
                    item.downloadState = PlaylistItem.DownloadState.DELETED;
                    deleteItem(item, silent);
                }
                break;
            case DOWNLOAD_COMPLETE:
            case DOWNLOAD_FAILED:
            case DELETED:
                final String itemKey = getItemKey(item);
                // When silent is true the map is not rebuilt and the list is not saved, so the
                // removed item's key stays in itemMap until the next notifyLibraryChanged, and the
                // removal is lost unless saveState runs later.
                if (itemMap.containsKey(itemKey)) {
                    playlistItems.remove(item);
                    MediaPlayback.getInstance().removeItem(item);
                    if (!silent) {
                        notifyLibraryChanged();
                        saveState();
                    }
                    // The broadcast is sent even when silent is true.
                    instance.broadcastState(item);

                    removeSavedSharingData(getSharingDataKey(item));

                    // delete this item from disk
                    FileUtil.deleteFile(item.downloadedFilePath);
                    FileUtil.deleteFile(item.getAudioMediaItemImageDownloadPath());
                    // Runs after both files are deleted, since deleteFile reads the paths held by
                    // the item.
                    item.clearOfflineData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the item was newly added and queued. A null item, downloads not being
     * allowed, an item already in the library, or any state other than ONLINE_FILE or UNKNOWN all
     * return false.
     */
    public static boolean downloadItem(PlaylistItem item) {
        String itemKey;
        boolean result = false;

        // check for a null item
        if (item == null) {
            return false;
        }
        else {
            itemKey = getItemKey(item);
        }

        if (!DownloadManager.isDownloadAllowed()) {
            // When downloads are not allowed the user gets a toast and the library is left
            // unchanged.
            item.showToastUnableToDownload();
        }
        else {
            // make sure this item isn't already in the library
            if (!itemMap.containsKey(itemKey)) {
                // the only time download may be initiated it's when
                // the download state is ONLINE_FILE or UNKNOWN
                if (item.downloadState == PlaylistItem.DownloadState.ONLINE_FILE ||
                    item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {

                    // create a friendly name for this podcast
                    if (!StringUtils.isNotEmpty(item.appTitle) && !ApplicationInstance.getCurrentInstance().isContainerApp()) {
                        // The app title is used only when the item has none and the app is not a
                        // container app.
                        item.appTitle = ApplicationInstance.getCurrentInstance().getConstant("title");
                    }

                    // The state is set before the insert and the broadcast, so listeners and
                    // receivers see the item as pending.
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
                    playlistItems.add(0, item);

                    // Rebuilding the map here makes the new item findable through getItem, and a
                    // repeated downloadItem call now returns false.
                    notifyLibraryChanged();
                    instance.broadcastState(item);

                    // The art URL is encoded, and onDownloadComplete compares against this same
                    // encoded form to recognise the art download.
                    String imageUrl = NetUtil.encodeUrl(item.getAlbumArtUrl(), null);
                    if (imageUrl != null) {
                        // initiate the album art download first
                        load(imageUrl, item);
                    }
                    // The audio is queued with the raw URL string, which is the form the callbacks
                    // compare against to recognise the audio download.
                    load(item.getAudioUrlString(), item);

                    saveState();

                    // Sharing data is stored under this item's own key, and deleteItem removes it
                    // again.
                    saveSharingData(getSharingDataKey(item), item.sharingData);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns the library's own instance when the audio URL is known, and otherwise the argument
     * unchanged.
     */
    public static PlaylistItem getItem(PlaylistItem item) {
        PlaylistItem result = getItem(getItemKey(item));
        if (result == null) {
            result = item;
        }

        return result;
    }

    /**
     * The map key is the audio URL's string form, or null when the item has no audio URL.
     */
    private static String getItemKey(PlaylistItem item) {
        return (item.getAudioUrl() != null ? item.getAudioUrl().toString() : null);
    }

    /**
     * Apart from the lookup, each hit resets the item's active media item, so even a plain query
     * has that side effect.
     */
    public static PlaylistItem getItem(String audioUrl) {
        PlaylistItem result = null;
        if (audioUrl != null) {
            if (itemMap.containsKey(audioUrl)) {
                result = itemMap.get(audioUrl);
                if (result != null) {
                    result.resetActiveMediaItem();
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list, so any change a caller makes also changes the library without
     * rebuilding the map.
     */
    static ArrayList<PlaylistItem> getPlaylistItems() {
        return playlistItems;
    }

    /**
     * Returns the same live list as getPlaylistItems.
     */
    public static List<PlaylistItem> getItems() {
        return playlistItems;
    }

    /**
     * Reverses saveSharingData by decoding Base64 and then parsing. Returns null for an empty key
     * or a missing entry.
     */
    public static SharingData getSavedSharingData(String key) {
        SharingData results = null;

        if (StringUtils.isNotEmpty(key)) {
            SharedPreferences prefs = TheChurchApp.getPreferences();

            String encodedData = prefs.getString(key, null);
            if (encodedData != null) {
                results = SharingData.parse(new String(Base64.decode(encodedData, Base64.DEFAULT)));
            }
        }

        return results;
    }

    /**
     * For example, an item with audio URL u gets the key "SharingDataTrack-u". A null item or a
     * null audio URL gives null, which the save and remove methods ignore.
     */
    public static String getSharingDataKey(PlaylistItem item) {
        return (item != null && item.getAudioUrl() != null) ? String.format("%s-%s", SHARING_KEY_ITEM, item.getAudioUrlString()) : null;
    }

    /**
     * Stops at the first completed item and returns false for an empty library.
     */
    public static boolean hasCompletedDownloads() {
        for(PlaylistItem item : playlistItems) {
            if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every callback casts callbackItem to PlaylistItem, so only PlaylistItem objects should be
     * passed here.
     */
    public static void load(String url, Object callbackItem) {
        String path = DownloadManager.getDownloadPath(PLAYLIST_ITEM_DOWNLOAD_DIR_NAME, url);
        DownloadManager.download(url, callbackItem, instance, path);
    }

    /**
     * newIndex counts positions after the removal. For example, [A,B,C] with moveItem(0,2) removes
     * A to give [B,C] and then inserts at 2 to give [B,C,A]. The map is not rebuilt and listeners
     * are not notified.
     */
    public static void moveItem(int oldIndex, int newIndex) {
        PlaylistItem playlistItem = playlistItems.remove(oldIndex);
        playlistItems.add(newIndex, playlistItem);
        saveState();
    }

    public static void notifyLibraryChanged() {
        // The map is rebuilt from scratch, so it always matches the current list. Listeners are
        // then called without a null check.
        itemMap.clear();
        for (PlaylistItem item : playlistItems) {
            itemMap.put(getItemKey(item), item);
        }

        for(Listener listener : listeners) {
            listener.onLibraryChanged();
        }
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    public static void removeSavedSharingData(String key) {
        if (StringUtils.isNotEmpty(key)) {
            SharedPreferences prefs = TheChurchApp.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Only UNKNOWN is resolved, and the result depends on library membership alone: any item whose
     * key is in the map becomes DOWNLOAD_COMPLETE, and any other becomes ONLINE_FILE.
     */
    public static void resolveDownloadState(PlaylistItem item) {

        if (item == null) {
            return;
        }

        final String itemKey = getItemKey(item);

        if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN) {
            if (itemMap.containsKey(itemKey)) {
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            }
            else {
                item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
            }
        }
    }

    public static void restartDownloads() {

        // make sure the network is available before attempting to resume downloads
        if (!NetUtil.isNetworkConnected()) {
            return;
        }

        if (restartDownloadsSuppressed) {
            // While restarts are held back it tries again every thirty seconds until the flag
            // clears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartDownloads();
                }
            }, RESTART_DOWNLOAD_DELAY);

            return;
        }

        Log.d(PlaylistLibrary.TAG, "Restarting old downloads");

        for (PlaylistItem item : playlistItems) {

            // restart (or start) any album art downloads
            if (item.getAudioMediaItemImageDownloadUrl() != null) {
                // Art is reloaded when a pending or complete item's art file is missing or empty,
                // and always when the item failed.
                if (((item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING ||
                      item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) &&
                     (!FileUtil.fileExists(item.getAlbumArtSource()) || FileUtil.getFileSize(item.getAlbumArtSource()) == 0)) ||
                    item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {

                    load(item.getAudioMediaItemImageDownloadUrl().toString(), item);
                }
            }

            if (item.getAudioUrl() != null) {

                // restart the download if it is pending but not running,
                // if the file is missing (state is complete, but size is zero) or if it failed
                if (((item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS ||
                      item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING) &&
                     !DownloadManager.isQueued(item.getAudioUrl().toString())) ||
                    (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE &&
                     FileUtil.getFileSize(item.getAudioSource()) == 0) ||
                    item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {

                    // delete any files on device and then reset the state
                    FileUtil.deleteFile(item.downloadedFilePath);
                    // The path is cleared because shouldBeginDownload records the new path when
                    // the download begins.
                    item.downloadedFilePath = null;
                    item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;

                    load(item.getAudioUrl().toString(), item);
                }
            }
        }
    }

    /**
     * The list is replaced only when saved data exists; the map is rebuilt and listeners notified
     * either way.
     */
    private static void restoreState() {

        String encodedLibraryString = TheChurchApp.getPreferences().getString(MEDIA_LIBRARY_FILE_NAME, null);
        if (encodedLibraryString != null) {

            // on older versions of the app, deserialize the library from XML format
            String decodedLibraryString = new String(Base64.decode(encodedLibraryString, Base64.DEFAULT));

            playlistItems.clear();

            // The decoded text is read as legacy XML when it looks like XML, and as JSON
            // otherwise, which is the format saveState writes.
            ArrayList<PlaylistItem> listFromState = StringUtils.isXml(decodedLibraryString) ?
                PlaylistUtil.deserializePlaylistFromLegacyXML(decodedLibraryString) : PlaylistUtil.playlistFromJson(decodedLibraryString);
            playlistItems.addAll(listFromState);
        }

        Log.d(PlaylistLibrary.TAG, String.format(Locale.US, "There were %d playlist items restored from saved state.", playlistItems.size()));
        notifyLibraryChanged();
    }

    public static void saveSharingData(String key, SharingData sharingData) {

        // Nothing is stored for an empty key, null data, or data that cannot be shared.
        if (StringUtils.isNotEmpty(key)) {
            if (sharingData == null || !sharingData.canShare()) {
                return;
            }

            SharedPreferences prefs = TheChurchApp.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            String serializeData = SharingData.serialize(sharingData);

            // store the serialized data Base64-encoded
            editor.putString(key, Base64.encodeToString(serializeData.getBytes(), Base64.DEFAULT));
            editor.commit();
        }
    }

    /**
     * Writes the whole list synchronously on every call and then restarts the position-save
     * throttle window.
     */
    public static void saveState() {
        Log.d(PlaylistLibrary.TAG, String.format(Locale.US, "saveState: There are %d playlist items being saved to current saved state.", playlistItems.size()));

        SharedPreferences prefs = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // store the library as Base64-encoded JSON
        editor.putString(MEDIA_LIBRARY_FILE_NAME, Base64.encodeToString(PlaylistUtil.playlistToJson(playlistItems).getBytes(), Base64.DEFAULT));
        editor.commit();

        // The check covers a call made before the static instance has been assigned.
        if (instance != null) {
            instance.lastStateSavedTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onDownloadComplete(byte[] data, String url, String path, Object callbackItem) {

        PlaylistItem item = (PlaylistItem)callbackItem;

        // check first to see if this is an album art download
        if (url.equals(NetUtil.encodeUrl(item.getAlbumArtUrl(), null))) {

            // when downloading an image, set the local path
            if (item.getAudioMediaItem() != null) {
                item.getAudioMediaItem().imageDownloadPath = path;
            }
            saveState();
        }
        // otherwise if this is an audio file download
        else if (url.equals(item.getAudioUrlString())){

            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            saveState();

            broadcastState(item);
            notifyItemUpdated(item);
        }
    }

    @Override
    public void onDownloadFailed(String url, String path, Object callbackItem) {

        PlaylistItem item = (PlaylistItem)callbackItem;

        // Failures of the art download are ignored. For audio, a remaining time of -1 marks that
        // no estimate exists.
        if (url != null && url.equals(item.getAudioUrlString())) {
            item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
            item.downloadTimeRemaining = -1;
            saveState();

            broadcastState(item);
            notifyItemUpdated(item);
        }
    }

    @Override
    public void onDownloadCancelled(String url, String path, Object callbackItem) {

        PlaylistItem item = (PlaylistItem)callbackItem;

        // A cancelled audio download is marked DELETED and removed through deleteItem, which also
        // notifies listeners and saves.
        if (url.equals(item.getAudioUrlString())) {
            item.downloadState = PlaylistItem.DownloadState.DELETED;
            deleteItem(item, false);
        }
    }

    @Override
    public void onProgressChanged(String url, Object callbackItem, long complete, long total, long remaining) {
        PlaylistItem item = (PlaylistItem) callbackItem;

        if (url.equals(item.getAudioUrlString())) {
            // The progress fields are written on the callback's thread, while listeners are
            // notified on the main thread through a Handler message that carries the item.
            item.downloadBytesComplete = complete;
            item.downloadTotalBytes = total;
            item.downloadTimeRemaining = remaining;

            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    PlaylistItem podcastItem = (PlaylistItem)inputMessage.obj;
                    notifyItemUpdated(podcastItem);
                }
            };
            handler.sendMessage(handler.obtainMessage(0, item));
        }
    }

    @Override
    public boolean shouldBeginDownload(String url, String path, Object callbackItem) {
        PlaylistItem item = (PlaylistItem)callbackItem;

        // update the download path if it has changed
        if (url.equals(item.getAudioUrlString())) {
            // Each audio download records its target path and saves, so restartDownloads and
            // deleteItem can find the file. The result is always true, so every download goes
            // ahead.
            if (item.downloadedFilePath != path) {
                item.downloadedFilePath = path;
                saveState();
            }
        }

        return true;
    }

    /**
     * Saves the current playback position of downloaded items.
     */
    @Override
    public void onPositionChanged(PlaylistItem item, int pos, int duration) {
        // Only completed downloads are saved, and at most about once every ten seconds. For
        // example, after a save at 100000 ms an update at 105000 ms is skipped and one at 110001
        // ms saves.
        if (item.isDownloadComplete() &&
            (System.currentTimeMillis() > lastStateSavedTimestamp + 10 * 1000)) {
            item.lastPlayedPosition = pos;
            saveState();
        }
    }

    public void onPlaybackComplete(PlaylistItem item) {
        // Finishing playback resets the position and saves right away, without the throttle.
        item.lastPlayedPosition = 0;
        saveState();
    }

    @Override
    public void onBufferedChanged(int percentBuffered) {
        // do nothing for now
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayback instance) {
        // do nothing for now
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        // do nothing for now
    }

    @Override
    public void onSeekComplete(MediaPlayback instance) {
        // Resetting the timestamp to zero lets the next position update of a downloaded item save
        // at once, so the position reached by the seek is kept.
        lastStateSavedTimestamp = 0;
    }

    @Override
    public void onScan(MediaPlayback instance) {
        // do nothing for now
    }

}
