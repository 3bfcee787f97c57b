/*
 * Builds one Location from a single location XML fragment using android.sax listeners. Each
 * listener is registered on a root child before Xml.parse runs and fires when that element's text
 * ends: some fill fields of the Location directly, while link, phone and servicetimes each add a
 * FieldItem to a local list. Only after a successful parse is that list attached, followed by any
 * items FieldItemsParser finds in the same XML. A parse failure returns null instead of a partial
 * Location.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationParser {

    /**
     * Parses 'location' xml into a {@link Location} object
     */
    public Location parseLocation(String xml) {
        final Location location = new Location();
        // Collected separately and attached only after the parse succeeds, so a failed parse never
        // leaves items on a Location.
        final List<FieldItem> items = new ArrayList<FieldItem>();

        RootElement root = new RootElement("location");

        // Only direct children of the root location element are matched; address lines are matched
        // one level deeper.
        Element address = root.getChild("address");
        Element name = root.getChild("name");

        name.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                location.title = StringUtils.parseText("LocationParser", text);
            }
        });

        root.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                location.setLatitude(StringUtils.parseDouble("LocationParser", text));
            }
        });

        root.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                location.setLongitude(StringUtils.parseDouble("LocationParser", text));
            }
        });

        // An empty link produces no item; otherwise the raw text is shown as the subtitle and the
        // normalized URI is stored for the externalBrowser handler.
        root.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                if (StringUtils.isNotEmpty(text)) {
                    FieldItem fieldItem = new FieldItem();
                    fieldItem.handlerName = "externalBrowser";
                    fieldItem.title = "Website";
                    fieldItem.subtitle = text;
                    fieldItem.uri = NetUtil.normalizeUri(Uri.parse(text));
                    items.add(fieldItem);
                }
            }
        });

        // The phone text is both displayed and passed on under the "param" key for the phone
        // handler.
        root.getChild("phone").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                if (StringUtils.isNotEmpty(text)) {
                    FieldItem fieldItem = new FieldItem();
                    fieldItem.handlerName = "phone";
                    fieldItem.title = "Phone";
                    fieldItem.subtitle = text;
                    fieldItem.putParam("param", text);
                    items.add(fieldItem);
                }
            }
        });

        // Inserted at index 0 rather than appended, so it leads the list whatever its position in
        // the XML; for the order link, phone, servicetimes the list ends up as Service Times,
        // Website, Phone.
        root.getChild("servicetimes").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                if (StringUtils.isNotEmpty(text)) {
                    FieldItem fieldItem = new FieldItem();
                    fieldItem.title = "Service Times";
                    fieldItem.subtitle = text;
                    items.add(0, fieldItem);
                }
            }
        });

        // Each line element calls addAddressLine separately, in document order.
        address.getChild("line").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                location.addAddressLine(StringUtils.parseText("LocationParser", text));
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());
            Log.i("LocationParser", "Parsed");
        } catch (Exception e) {
            Log.e("LocationParser", "Error processing location: " + e.toString());
            return null;
        }

        //add the field items parsed specifically above
        location.addFieldItems(items);
        //also add any field items parsed by FieldItemsParser
        location.addFieldItems(FieldItemsParser.parse(xml));

        return location;
    }
}
