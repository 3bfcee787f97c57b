/*
 * Turns a whole locations document into Location objects on a LocationsHandler. The XML is parsed
 * once into a DOM. Each location element is then serialized back to a string, cleaned and handed
 * to LocationParser. After that, the document title is set on the handler.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.util.TextCleaner;
import com.lanmetra.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LocationsDocumentParser implements ContentParser {

    private Location parseLocation(String locationXml) {
        locationXml = TextCleaner.clean(locationXml, false);
        LocationParser locationParser = new LocationParser();
        return locationParser.parseLocation(locationXml);
    }

    private void addLocations(LocationsHandler locationsHandler, Document doc) {
        // getElementsByTagName walks every descendant in document order, so nested location
        // elements are included too.
        NodeList locationNodes = doc.getElementsByTagName("location");
        for (int i = 0; i < locationNodes.getLength(); i++) {
            String locationXml = XmlUtil.nodeToString(locationNodes.item(i));
            Location location = parseLocation(locationXml);
            // A location that fails to parse is skipped, and the rest are still added.
            if (location != null) {
                locationsHandler.addLocation(location);
            }
        }
    }

    private String parseTitle(Document doc) {
        // Takes the first title element anywhere in the document and returns an empty string when
        // there is none.
        NodeList titleNodes = doc.getElementsByTagName("title");
        if (titleNodes.getLength() > 0) {
            return titleNodes.item(0).getTextContent();
        }
        return "";
    }

    @Override
    public void parse(String xml, ContentHandler2 handler) {
        // The handler must be a LocationsHandler; this cast sits outside the try block.
        LocationsHandler locationsHandler = (LocationsHandler) handler;
        Document doc;
        try {
            doc = XmlUtil.parseDocument(xml);
            addLocations(locationsHandler, doc);
            locationsHandler.setTitle(parseTitle(doc));
        } catch (Exception e) {
            // Locations added before a failure stay on the handler, and the title is set only when
            // every step succeeds.
            Log.e("LocationsParser", e.toString());
        }
    }

}
