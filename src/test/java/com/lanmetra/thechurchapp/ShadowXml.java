/*
 * Each overload wraps its input as a SAX InputSource and funnels it into the private parse. That
 * method builds a new reader on every call and streams the events to the caller's ContentHandler.
 * Parse errors come back to the caller as exceptions.
 */
package com.lanmetra.thechurchapp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric's native runtime has no Expat, which android.util.Xml.parse needs: this shadow, registered
 * for every test in robolectric.properties, parses with the JDK's namespace-aware SAX parser instead.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws Exception {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
        InputSource source = new InputSource(in);
        // Xml.Encoding constant names use underscores, such as UTF_8 or ISO_8859_1, while
        // InputSource expects the hyphenated charset names UTF-8 or ISO-8859-1.
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness, SAX may pass empty local names and namespace URIs to
        // startElement, and the handlers read those.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        reader.parse(source);
    }
}
