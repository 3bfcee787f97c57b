/*
 * Turns an XML playlist feed into a list of PlaylistItem objects stored on a PlaylistHandler,
 * using android.sax listeners. parse resets the handler's list and the index, registers a listener
 * for each child of the header and of each song, then runs the SAX parse. Each field listener
 * writes into the item at the current index through getCurrentItem, which appends a new item when
 * the list is too short. The song end listener marks the item as an online file and advances the
 * index, so the next song's first field starts a new item.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class PlaylistParser implements ContentParser {

    private static final String TAG = "PlaylistParser";

    //region Constants
    private static final String DATA = "data";
    private static final String HEADER = "header";
    private static final String SONGS = "songs";
    private static final String SONG = "song";

    private static final String NAME = "name";
    private static final String ARTIST = "artist";
    private static final String LINK = "link";
    private static final String ALBUM_ART = "albumart";
    static final String DOUBLE_NAMESPACE = "http://dashboard.thechurchapp.org/platform/feeds/schemas/double/";
    private static final String DURATION = "duration";
    private static final String DOWNLOADABLE = "downloadable";

    private static final String TITLE = "title";
    //endregion

    private PlaylistHandler playlistHandler = null;
    /**
     * Position in playlistHandler.playlist of the song being filled; reset by parse and advanced
     * by the song end listener.
     */
    private int index = 0;

    /**
     * Gets the item at the current index, creating it if it doesn't exist.
     */
    public PlaylistItem getCurrentItem() {
        if (playlistHandler != null && playlistHandler.playlist != null) {
            // Example: with index 0 and an empty list, size 0 < 1 so one item is added; later
            // fields of the same song see size 1 and reuse it. A song with no fields still gets an
            // item, because its end listener calls this method too.
            if (playlistHandler.playlist.size() < index + 1) {
                playlistHandler.playlist.add(new PlaylistItem());
            }
            return playlistHandler.playlist.get(index);
        }
        // Null only before parse has stored a handler.
        return null;
    }

    @Override
    public void parse(String xml, ContentHandler2 handler) {
        if (handler == null)
            return;
        // The cast throws ClassCastException for any other ContentHandler2 type.
        this.playlistHandler = (PlaylistHandler) handler;
        // A fresh list, so items from an earlier parse are not mixed in.
        this.playlistHandler.playlist = new ArrayList<>();
        this.index = 0;

        RootElement rootElement = new RootElement(DATA);
        final Element headerElement = rootElement.getChild(HEADER);
        // android.sax fails the parse with a SAXException if the root has no songs element; that
        // surfaces as the RuntimeException below.
        Element songsElement = rootElement.requireChild(SONGS);
        final Element songElement = songsElement.getChild(SONG);

        headerElement.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // The header is created only when a title element ends; parse does not clear it,
                // so a feed without a title leaves any earlier value in place.
                playlistHandler.header = new Header();
                playlistHandler.header.title = body;
            }
        });

        // Required: a song without a name element fails the whole parse.
        songElement.requireChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                getCurrentItem().title = StringUtils.parseText(TAG, body);
            }
        });

        songElement.getChild(ARTIST).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                getCurrentItem().subtitle = StringUtils.parseOptionalText(TAG, body);
            }
        });

        songElement.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Creates media entry 0 if needed, so get(0) is valid; every media field of a song
                // goes into that first entry.
                getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                getCurrentItem().media.get(0).url = StringUtils.parseUrl(TAG, body);
                getCurrentItem().media.get(0).format = MediaSet.MediaFormat.AUDIO;
            }
        });

        songElement.getChild(ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                // Replaces any earlier ImageSet with one holding just this image.
                getCurrentItem().media.get(0).images = new ImageSet();
                getCurrentItem().media.get(0).images.addItem(StringUtils.parseUrl(TAG, body), 0, null);
            }
        });
        // The same local name in the namespace given by DOUBLE_NAMESPACE; android.sax matches on
        // namespace as well, so the plain getChild above only catches un-namespaced elements. If
        // both appear, the one that ends last wins.
        songElement.getChild(DOUBLE_NAMESPACE, ALBUM_ART).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                getCurrentItem().media.get(0).images = new ImageSet();
                getCurrentItem().media.get(0).images.addItem(StringUtils.parseUrl(TAG, body), 0, null);
            }
        });

        songElement.getChild(DURATION).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                getCurrentItem().media.get(0).duration = StringUtils.parseDouble(TAG, body);
            }
        });

        songElement.getChild(DOWNLOADABLE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // An empty body leaves downloadable unchanged; any text other than "true"
                // (ignoring case) becomes false.
                if (StringUtils.isNotEmpty(body)) {
                    getCurrentItem().ensureMediaSetHasAtLeastOneItem();
                    getCurrentItem().media.get(0).downloadable = Boolean.parseBoolean(body);
                }
            }
        });

        // Runs after all the song's child listeners have fired.
        songElement.setEndElementListener(new EndElementListener() {
            public void end() {
                getCurrentItem().downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
                Log.i(TAG, "Finished parsing item: " + getCurrentItem().title);
                index++;
            }
        });

        try {
            Xml.parse(xml, rootElement.getContentHandler());
            Log.i(TAG, "Parsed");
        } catch (Exception e) {
            // Checked SAX and I/O errors are rethrown unchecked; songs parsed before the error
            // stay in the handler's list.
            throw new RuntimeException(e);
        }
    }

    /**
     * The parser's identity is its log tag.
     */
    public String getIdentity() {
        return TAG;
    }

}
