/*
 * Static helpers for the playlist: a Gson setup to round-trip PlaylistItem lists as JSON, a reader
 * for an older XML format of URL-encoded fields, a list comparison, and moving downloaded files
 * out of older external-storage folders. The XML path parses the whole document with DOM, turns
 * each audioTrack node back into text, and reparses that text with android.sax listeners into one
 * PlaylistItem, so a bad item is dropped alone. The migration path finds existing old directories,
 * looks up a file's name in them, moves the hits into the current download root, and saves the
 * library after each path update.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.os.Environment;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.XmlUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import download.DownloadManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection of static helper functions that help manage the application's playlist.
 */
public class PlaylistUtil {

    private static final String TAG = "PlaylistUtil";

    /**
     * The name of the root XML element in the serialized playlist
     */
    public static final String SERIALIZED_ROOT_ELEMENT = "audioTrack";

    //region Serialization / Deserialization methods

    /**
     * Creates and returns a Gson Builder that will serialize/deserialize PlaylistItem objects.
     */
    public static GsonBuilder getGsonBuilderForPlaylist() {
        // A TypeToken captures the generic type ArrayList<PlaylistItem>, which a plain Class
        // cannot express.
        Type TYPE_ARRAYLIST_OF_PLAYLIST_ITEMS = new TypeToken<ArrayList<PlaylistItem>>() {
        }.getType();
        // Only fields marked @Expose are read or written; the InstanceCreator makes Gson build a
        // plain ArrayList for the list type, and the factories handle boolean, Uri and URL fields.
        GsonBuilder builder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(TYPE_ARRAYLIST_OF_PLAYLIST_ITEMS, new InstanceCreator<ArrayList<PlaylistItem>>() {
                    @Override
                    public ArrayList<PlaylistItem> createInstance(Type type) {
                        return new ArrayList<PlaylistItem>();
                    }
                })
                .registerTypeAdapterFactory(BooleanTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY);
        return builder;
    }

    /**
     * Serializes a playlist to JSON.
     */
    public static String playlistToJson(List<PlaylistItem> playlist) {
        // Callers get an empty string, never null, when serialization throws or yields null.
        String returnVal = "";
        try {
            Gson gson = getGsonBuilderForPlaylist()
                    .create();
            String json = gson.toJson(playlist);
            if (json != null) {
                returnVal = json;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
        }
        return returnVal;
    }

    /**
     * Deserializes a playlist from JSON.
     */
    public static ArrayList<PlaylistItem> playlistFromJson(String json) {
        Type TYPE_ARRAYLIST_OF_PLAYLIST_ITEMS = new TypeToken<ArrayList<PlaylistItem>>() {
        }.getType();

        ArrayList<PlaylistItem> list = null;
        try {
            // Reading also registers the ActionHandlerAdapter factory, which playlistToJson does
            // not add.
            Gson gson = getGsonBuilderForPlaylist()
                    .registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY)
                    .create();
            list = gson.fromJson(json, TYPE_ARRAYLIST_OF_PLAYLIST_ITEMS);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
        }
        // Null when parsing throws; Gson also returns null for null or empty input.
        return list;
    }

    /**
     * Deserialize a single playlist item from legacy XML format.
     */
    private static PlaylistItem deserializePlaylistItemFromLegacyXML(String xml) {
        // Null or empty input yields null.
        if (!StringUtils.isNotEmpty(xml)) {
            return null;
        }
        // Input is a single serialized node, so the XML declaration is put in front before
        // parsing.
        xml = String.format("%s%s", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", xml);
        final PlaylistItem item = new PlaylistItem();
        final ArrayList<String> rows = new ArrayList<String>();

        RootElement root = new RootElement(SERIALIZED_ROOT_ELEMENT);
        // Required: a node without alternativeRows fails the parse, and the method then returns
        // null.
        Element element = root.requireChild("alternativeRows");
        root.getChild("appTitle").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each text value is URL-decoded before use, since the fields are stored encoded.
                item.appTitle = URLDecoder.decode(body);
            }
        });
        root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.title = URLDecoder.decode(body);
            }
        });
        root.getChild("artist").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.subtitle = URLDecoder.decode(body);
            }
        });

        root.getChild("albumArtUrl").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Errors while decoding or parsing the image URL are caught here, so the rest of
                // the item still parses without an image.
                try {
                    item.ensureMediaSetHasAtLeastOneItem();
                    // Keeps an ImageSet that already exists and adds to it.
                    if (item.media.get(0).images == null) {
                        item.media.get(0).images = new ImageSet();
                    }
                    String imageUrl = URLDecoder.decode(body);
                    item.media.get(0).images.addItem(StringUtils.parseUrl(TAG, imageUrl), 0, null);

                } catch (Exception ex) {
                }
            }
        });

        root.getChild("albumArtFilePath").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.ensureMediaSetHasAtLeastOneItem();
                String albumArtFilePath = URLDecoder.decode(body);
                item.media.get(0).imageDownloadPath = StringUtils.parseOptionalText(TAG, albumArtFilePath);
            }
        });

        root.getChild("audioUrl").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    item.ensureMediaSetHasAtLeastOneItem();
                    String audioUrl = URLDecoder.decode(body);
                    item.media.get(0).url = StringUtils.parseUrl(TAG, audioUrl);
                    item.media.get(0).format = MediaSet.MediaFormat.AUDIO;
                } catch (Exception ex) {
                }
            }
        });

        root.getChild("downloadedFilePath").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.downloadedFilePath = URLDecoder.decode(body);
            }
        });

        root.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // The text is epoch milliseconds; empty text gives a null date, and non-numeric
                // text throws and drops the whole item.
                item.date = StringUtils.isNotEmpty(body) ? new Date((new Long(URLDecoder.decode(body))).longValue()) : null;
            }
        });

        root.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.ensureMediaSetHasAtLeastOneItem();
                String durationStr = URLDecoder.decode(body);
                // Non-numeric text throws NumberFormatException, caught below, so the item is
                // discarded.
                item.media.get(0).duration = new Double(durationStr);
            }
        });

        root.getChild("lastPlayedPosition").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String pos = URLDecoder.decode(body);
                // Non-numeric text throws here too and drops the item.
                item.lastPlayedPosition = new Integer(pos);
            }
        });

        root.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.ensureMediaSetHasAtLeastOneItem();
                String downloadable = URLDecoder.decode(body);
                item.media.get(0).downloadable = Boolean.parseBoolean(downloadable);
            }
        });
        root.getChild("downloadState").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String downloadState = URLDecoder.decode(body);
                // valueOf needs the exact enum constant name; any other text throws
                // IllegalArgumentException and drops the item.
                item.downloadState = PlaylistItem.DownloadState.valueOf(downloadState);
            }
        });
        root.getChild("playTrackingData").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Passed to fromJson as-is, without URL decoding.
                item.playTrackingData = PlayTrackingData.fromJson(body);
            }
        });
        root.getChild("sapId").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                item.ensureMediaSetHasAtLeastOneItem();
                item.media.get(0).sapId = URLDecoder.decode(body);
            }
        });

        // Each alternativeRow under alternativeRows is appended in document order.
        element.getChild("alternativeRow").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                rows.add(URLDecoder.decode(body));
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());
            // Set only after a successful parse; an empty list when there were no rows.
            item.extraSubtitles = rows;
            // When no downloadState was read (still UNKNOWN) but a downloaded file path exists,
            // the item is treated as a finished download.
            if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN && StringUtils.isNotEmpty(item.downloadedFilePath)) {
                item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            }
        } catch (Exception e) {
            Log.d(TAG, "Deserialize Error: " + e);
            // Any parse failure returns null, which the caller skips.
            return null;
        }

        return item;
    }

    /**
     * Deserialize an array of playlist items specified in XML.
     */
    public static ArrayList<PlaylistItem> deserializePlaylistFromLegacyXML(String xml) {
        ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>();
        Document doc = getDocumentFromXml(xml);
        // A document that failed to parse yields an empty list, not null.
        if (doc == null) {
            Log.d(TAG, "There are no audio items to deserialize");
            return list;
        }
        // Matches audioTrack elements at any depth, in document order.
        NodeList nodes = doc.getElementsByTagName(SERIALIZED_ROOT_ELEMENT);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Each node is reparsed separately, so one bad item drops only itself.
            String nodeString = XmlUtil.nodeToString(node);
            PlaylistItem item = PlaylistUtil.deserializePlaylistItemFromLegacyXML(nodeString);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    private static Document getDocumentFromXml(String xml) {
        Document doc = null;
        try {
            doc = XmlUtil.parseDocument(xml);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Null when parsing throws.
        return doc;
    }

    //endregion

    /**
     * @return True if both playlists match item by item, else false.
     */
    public static boolean comparePlaylist(List<PlaylistItem> playlist1, List<PlaylistItem> playlist2) {
        // Same reference, including both null, counts as equal.
        if (playlist1 == playlist2) {
            return true;
        }
        // One null list or differing sizes cannot match.
        if ((playlist1 == null) || (playlist2 == null) || (playlist1.size() != playlist2.size())) {
            return false;
        }
        boolean isDiffer = false;
        for (int i = 0; i < playlist1.size(); i++) {
            PlaylistItem item1 = playlist1.get(i);
            PlaylistItem item2 = playlist2.get(i);
            // Items are compared position by position with PlaylistItem.matches, so the same items
            // in a different order give false.
            if (!item1.matches(item2)) {
                isDiffer = true;
                break;
            }
        }
        return !isDiffer;
    }

    /**
     * Returns the legacy download directories that exist.
     */
    public static List<File> getLegacyDirectories() {
        List<File> dirs = new ArrayList<File>();
        File dirRoot = getLegacyDirectoryRoot();
        // Only directories that exist are added, so the list holds zero, one or two entries, root
        // first.
        if (dirRoot != null) dirs.add(dirRoot);
        File dirFriendly = getLegacyDirectoryWithFriendlyName();
        if (dirFriendly != null) dirs.add(dirFriendly);
        return dirs;
    }

    /**
     * Gets the legacy download root directory
     */
    private static File getLegacyDirectoryRoot() {
        // Path relative to external storage; the last segment is PlaylistItem's simple class name.
        String appMediaRoot = "/Android/data/lanmetra/media/";
        String format = "%s%s/";
        String dir = String.format(
                format,
                appMediaRoot,
                PlaylistItem.class.getName().replaceAll(".*\\.", ""));
        File file = Environment.getExternalStorageDirectory();
        file = new File(file, dir);
        boolean rootExists = file.exists();
        if (!rootExists) {
            return null;
        }
        return file;
    }

    /**
     * Gets the legacy download directory with friendly name
     */
    public static File getLegacyDirectoryWithFriendlyName() {
        String appName = "CWC BayArea";
        // A named subfolder of the root directory.
        File file = new File(getLegacyDirectoryRoot(), appName);
        boolean dirExists = file.exists();
        if (!dirExists) {
            return null;
        }
        return file;
    }

    /**
     * Keeps only the file name and looks for it in each existing old directory, root first,
     * returning the first hit; e.g. "/a/b/song.mp3" is checked as "<root>/song.mp3".
     */
    private static String getLegacyFilePath(String path) {
        String fileName = null;
        if (path != null) {
            File file = new File(path);
            fileName = file.getName();
        }
        // A null path, or one whose name part is empty, cannot be found.
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }
        List<File> dirs = getLegacyDirectories();
        for (File dir : dirs) {
            String legacyFilePath = String.format("%s/%s", dir.getAbsolutePath(), fileName);
            if (FileUtil.fileExists(legacyFilePath)) {
                return legacyFilePath;
            }
        }
        return null;
    }

    public static boolean hasLegacyFilePaths(PlaylistItem item) {
        // The downloaded audio file is checked first, then the downloaded album art.
        if (getLegacyFilePath(item.downloadedFilePath) != null) {
            return true;
        }

        if (getLegacyFilePath(item.getAudioMediaItemImageDownloadPath()) != null) {
            return true;
        }

        return false;
    }

    public static void migrateLegacyFilePaths(PlaylistItem item) {
        // Both the audio file and the image move into this directory.
        String newDirectory = DownloadManager.getDownloadRoot("AudioTrack");

        String legacyPath = getLegacyFilePath(item.downloadedFilePath);
        if (legacyPath != null) {
            String newPath = FileUtil.moveFile(legacyPath, newDirectory);
            // A null result means the move failed, so the item keeps its old path.
            if (newPath != null) {
                item.downloadedFilePath = newPath;
                // State is saved after each successful update, so one call can save twice.
                PlaylistLibrary.saveState();
            }
        }

        legacyPath = getLegacyFilePath(item.getAudioMediaItemImageDownloadPath());
        if (legacyPath != null) {
            String newPath = FileUtil.moveFile(legacyPath, newDirectory);
            if (newPath != null) {
                // The image path is written only when the item has an audio media item to hold it.
                if (item.getAudioMediaItem() != null) {
                    item.getAudioMediaItem().imageDownloadPath = newPath;
                    PlaylistLibrary.saveState();
                }
            }
        }
    }
}
