/*
 * Fills a CarouselContentHandler from XML. SAX listeners on the data/content element collect image
 * URLs and the description while parsing runs. When content closes, the collected images are
 * converted into the handler's image set. The handler passed in must be a CarouselContentHandler,
 * or the cast fails before any parsing starts.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public class CarouselContentParser implements ContentParser {
    private static final String TAG = "CarouselContentParser";

    @Override
    public void parse(String xml, ContentHandler2 rawHandler) {
        final CarouselContentHandler handler = (CarouselContentHandler)rawHandler;
        // Shared by the two image listeners below and read once content ends, so plain and double
        // images end up in one set.
        final ImageSet2 images = new ImageSet2();

        RootElement root = new RootElement("data");
        Element content = root.getChild("content");
        Element image = content.getChild("image");
        image.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl(TAG, imageUrl);
                images.addUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, url);
            }
        });

        // Same local name as the plain image but in a separate namespace; its URL is stored as the
        // DOUBLE variant.
        Element doubleImage = content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image");
        doubleImage.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl(TAG, imageUrl);
                images.addUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, url);
            }
        });

        Element description = content.getChild("description");
        description.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.body = body;
            }
        });

        // Conversion waits until content closes so both image variants have been collected; if
        // content never closes, handler.images stays unset.
        content.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                handler.images = com.lanmetra.thechurchapp.dataObjects.ImageSet.CreateFromLegacyResourceSet(images, ImageSet2.ImageKind.IMAGE);
            }
        });

        try {
            InputStream in = new ByteArrayInputStream(xml.getBytes());
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
            Log.i(TAG, "Parsed");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error Parsing Photo Detail XML: " + e.toString());
        }
    }
}
