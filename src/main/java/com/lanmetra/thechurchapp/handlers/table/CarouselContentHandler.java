/*
 * Carries the detail content of one carousel item: description text, images, navigation items, and
 * sharing data that Gson reads from the actionSheet key but does not write back. getParser
 * supplies a CarouselContentParser that fills body and images from XML.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;

import java.util.List;

public class CarouselContentHandler extends ContentHandler {

    @Expose
    public String body;
    @Expose
    public com.lanmetra.thechurchapp.dataObjects.ImageSet images;
    @Expose(serialize = false)
    @SerializedName("actionSheet")
    public SharingData sharingData = null;
    @Expose
    public List<NavigationItem> items;

    @Override
    public ContentParser getParser() {
        return new CarouselContentParser();
    }
}
