/*
 * Models one row of a table: title, subtitle, position, date and time zone, images with a
 * thumbnail fallback, and a list of actions whose first entry is the row's handler. Gson fills the
 * @Expose fields, and createGsonBuilder lets a parse write into an existing row. Rows sort by
 * descending numeric position through compareTo, or by date through TIMESTAMP_ORDER. copy and
 * reuse duplicate or blank a row's display fields.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerAdapter;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import app.share.ShareActionTypeAdapter;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TableRow implements Comparable<TableRow>{

    /**
     * Orders rows by ascending date, treating a missing date as timestamp 0; for example, a row
     * dated 5000 ms sorts after an undated one. A null row is logged before the dates are read.
     */
    static final Comparator<TableRow> TIMESTAMP_ORDER =
            new Comparator<TableRow>() {
                public int compareTimestamps(TableRow a, TableRow b) {
                    if (a == null || b == null) {
                        Log.e("TableRow", "Timestamp Comparator found null TableRow");
                    }
                    long timestampA = a.getDate()== null ? 0 : a.getDate().getTime();
                    long timestampB = b.getDate()== null ? 0 : b.getDate().getTime();
                    return (timestampA < timestampB) ? -1 : (timestampA == timestampB) ? 0 : 1;
                }
                @Override
                public int compare(TableRow a, TableRow b) {return compareTimestamps(a, b);}
            };

    private static final int HASH_CODE_EMPTY = 0;
    @Expose
    @SerializedName("subtitle")
    private String alternative; //sub-title
    @Expose
    public List<ContentHandler2> actions;
    @Expose
    @SerializedName("sapid")
    public String sapId;
    @Expose
    private Date date;
    @Expose
    private boolean allDay = false;
    @Expose
    private String timeZone;
    @Expose
    private com.lanmetra.thechurchapp.dataObjects.ImageSet images; //top level image

    /**
     * Not exposed to Gson; set only through setThumbnailUrl, and used in place of images only when
     * images is null.
     */
    private URL thumbnailUrl; //thumbnail used when no images are set
    private int hashCode = HASH_CODE_EMPTY;

    @Expose
    @SerializedName("title")
    private String name = null;

    @Expose
    private String position = null; // Object's Position



    /**
     * Copies display fields only: images, sapId and hashCode are not carried over. The actions
     * list is shared with the copy, so changes made through setHandler show in both.
     */
    public TableRow copy() {
        TableRow t = new TableRow();

        t.name = name;
        t.alternative = alternative;
        t.actions = actions; //shallow copy
        t.position = position;
        t.date = date;

        t.allDay = allDay;
        t.timeZone = timeZone;
        t.thumbnailUrl = thumbnailUrl;

        return t;
    }

    public GsonBuilder createBaseGsonBuilder() {
        GsonBuilder builder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(DateTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(BooleanTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(ActionHandlerAdapter.FACTORY)
                .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(ShareActionTypeAdapter.FACTORY);
        return builder;
    }

    /**
     * The instance creator returns this row for the row's runtime class, so deserializing with
     * this builder fills this object instead of a new one. Any nested value of the same class
     * would also resolve to this row.
     */
    public GsonBuilder createGsonBuilder() {
        final TableRow row = this;
        GsonBuilder builder = createBaseGsonBuilder()
                .registerTypeAdapter(getClass(), new InstanceCreator<TableRow>() {
                    @Override
                    public TableRow createInstance(Type type) {
                        return row;
                    }
                });
        return builder;
    }

    public List<ContentHandler2> getActions() {
        return actions;
    }

    public String getAlternative() {
        return alternative;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the first action, or null when there are none.
     */
    public ContentHandler2 getHandler() {
        if (actions == null || actions.size() <= 0){
            return null;
        }
        return actions.get(0);
    }

    public String getName() {
        return name;
    }

    /**
     * Without images, the result is a fresh spec carrying only thumbnailUrl, which may be null.
     */
    public com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec getOptimalImageSpec(int width, int height, String desiredKey) {
        com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec spec;
        if (images != null) {
            spec = images.getOptimalImageSpec(width, height, desiredKey);
        } else {
            spec = new com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec();
            spec.url = thumbnailUrl;
        }
        return spec;
    }

    /**
     * Null when the row has no images; thumbnailUrl has no key to offer.
     */
    public String getOptimalKey(int width, int height, String desiredKey) {
        String optimalKey = null;

        if (images != null) {
            optimalKey = images.getOptimalKey(width, height, desiredKey);
        }

        return optimalKey;
    }

    public URL getOptimalUrl(int width, int height, String desiredKey) {
        URL optimalUrl = null;

        if (images != null) {
            optimalUrl = images.getOptimalUrl(width, height, desiredKey);
        } else {
            optimalUrl = thumbnailUrl;
        }

        return optimalUrl;
    }

    public String getPosition() {
        return position;
    }

    /**
     * Wraps the first ShareHandler among the actions; returns null when there is none or actions
     * is null.
     */
    public SharingData getSharingData() {
        List<ContentHandler2> handlers = getActions();
        if (handlers != null && handlers.size() > 0) {
            for (ContentHandler2 handler : handlers) {
                if (handler instanceof ShareHandler) {
                    SharingData sharingData = new SharingData();
                    sharingData.setShareHandler((ShareHandler) handler);
                    return sharingData;
                }
            }
        }

        return null;
    }


    public URL getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int intPosition() {
        return StringUtils.parseInt("TableRow", position);
    }



    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Blanks the display fields for reuse; position becomes an empty string rather than null,
     * while images and sapId are kept.
     */
    public void reuse() {
        name = null;
        alternative = null;
        actions = null;
        position = "";
        date = null;
        timeZone = null;
        allDay = false;
        thumbnailUrl = null;
    }

    public void setAlternative(String alternative) {
        this.alternative = alternative;
    }

    /**
     * Keys that StringUtils.isNotEmpty rejects are ignored. Otherwise the image set is created if
     * needed, and a spec holding only the key is added unless a spec with that key already exists,
     * so repeated calls add it once.
     */
    public void setAssetKey(String assetKey) {
        if (StringUtils.isNotEmpty(assetKey)== false) {
            return;
        }
        if (images == null) {
            images = new com.lanmetra.thechurchapp.dataObjects.ImageSet();
        }

        boolean isItemAssetKeyThere = false;
        for (com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec spec : images) {
            if (assetKey.equals(spec.imageCacheKey)) {
                isItemAssetKeyThere = true;
                break;
            }
        }

        if (isItemAssetKeyThere == false) {
            com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec spec = new com.lanmetra.thechurchapp.dataObjects.ImageSet.ImageSpec();
            spec.imageCacheKey = assetKey;
            images.add(spec);
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Replaces the first action and keeps the rest: [a, b] becomes [c, b], an empty list becomes
     * [c], and a null list is created first.
     */
    public void setHandler(ContentHandler2 handler) {

        if (actions == null) {
            actions = new ArrayList<ContentHandler2>();
        } else if (actions.size() > 0) {
            actions.remove(0);
        }
        actions.add(0, handler);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setThumbnailUrl(URL thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override public String toString() {
        return name;
    }

    /**
     * Higher positions sort first: this = 5 against 3 gives -1, and 3 against 5 gives 1. If
     * another is null or either position parses to 0, the result is always 1, whichever row is
     * compared first.
     */
    @Override
    public int compareTo(TableRow another) {
        int result = 1;
        if (another != null && this.intPosition() != 0 && another.intPosition() != 0 ) {
            if (this.intPosition() > another.intPosition()) {
                result = -1;
            } else if (this.intPosition() == another.intPosition()) {
                result = 0;
            }
        }
        return result;
    }
}
