package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The header of a screen: a title, a style and its items, observed by the header views. Items sit
 * in slots, so a slot may be empty (null) when a later one is filled first.
 */
public class Header {

    public enum HeaderStyle {
        @SerializedName("none") NONE,
        @SerializedName("banner") BANNER,
        @SerializedName("featured") FEATURED,
        @SerializedName("icon") ICON
    }

    @Expose
    public String title;
    @Expose
    public String tintColorHex;
    @Expose
    public ObservableArrayList<HeaderItem> items = new ObservableArrayList<HeaderItem>();
    @Expose
    private HeaderStyle style = HeaderStyle.NONE;

    public HeaderStyle getStyle() {
        return style;
    }

    public void setStyle(HeaderStyle style) {
        this.style = style;
    }

    /**
     * Puts the item in slot index, replacing what was there; slots before it that were never
     * filled are left null.
     */
    public void addItem(HeaderItem item, int index) {
        // Pads with empty slots so set() below never goes past the end; e.g. index 2 on an empty
        // list adds three nulls, then fills slot 2. Each add is a change the observers see.
        while (items.size() <= index) {
            items.add(null);
        }
        items.set(index, item);
    }

    /**
     * Throws past the last slot, and gives null for a slot that was never filled.
     */
    public HeaderItem getItem(int index) {
        return items.get(index);
    }

    /**
     * The image of each item that has one, in slot order, for the given width (negative for the
     * largest).
     */
    public List<URL> getImageUrls(int size) {
        List<URL> urls = new ArrayList<URL>();
        for (HeaderItem item : items) {
            // Empty slots are skipped. An item without an image adds nothing, so the list can be
            // shorter than items.
            URL url = item != null ? item.getImageUrl(size) : null;
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Empties the header when its handler is destroyed.
     */
    public void destroy() {
        items.clear();
    }
}
