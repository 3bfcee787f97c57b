package com.lanmetra.thechurchapp.dataObjects;

import android.util.Log;
import android.util.Xml;

import com.lanmetra.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the generic field items of a feed document: every {@code <field>} element, wherever it
 * sits, with the children title, subtitle, handler, handlerandroid, link and linkandroid. As in
 * the table feeds, handlerandroid wins over handler and linkandroid over link.
 */
public class FieldItemsParser {
    private static final String TAG = "FieldItemsParser";

    /**
     * Items come in document order. A document that fails to parse gives the items read before
     * the fault.
     */
    public static List<FieldItem> parse(String xml) {
        List<FieldItem> items = new ArrayList<FieldItem>();
        HashMap<String, String> values = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null xml throws here and is caught, giving an empty list.
            parser.setInput(new StringReader(xml));

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("field".equals(parser.getName())) {
                        // A new field starts fresh values, so a field still open is dropped.
                        values = new HashMap<String, String>();
                    } else if (values != null) {
                        // nextText reads the child's text and moves to its end tag. A child
                        // holding elements throws and ends the parse. A repeated child keeps its
                        // last value.
                        values.put(parser.getName(), parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "field".equals(parser.getName()) && values != null) {
                    items.add(createItem(values));
                    // Cleared so elements after the field aren't read into it.
                    values = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing field items: " + e.toString());
        }

        return items;
    }

    private static FieldItem createItem(HashMap<String, String> values) {
        FieldItem item = new FieldItem();
        item.title = StringUtils.parseText(TAG, values.get("title"));
        item.subtitle = StringUtils.parseText(TAG, values.get("subtitle"));
        // This checks containsKey, not null, so a present handlerandroid wins whatever its text.
        item.handlerName = StringUtils.parseOptionalText(TAG, values.containsKey("handlerandroid") ? values.get("handlerandroid") : values.get("handler"));
        item.uri = StringUtils.parseUri(TAG, values.containsKey("linkandroid") ? values.get("linkandroid") : values.get("link"));
        return item;
    }
}
