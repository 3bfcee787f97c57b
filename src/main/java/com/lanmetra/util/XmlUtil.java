package com.lanmetra.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/** Parsing XML text into a DOM, and writing a DOM node back out as text. */
public class XmlUtil {

    /** The document of the XML text; throws when the text is not well-formed XML. */
    public static Document parseDocument(String xml) throws Exception {
        // A null string fails when the parse reads the reader, so it throws like malformed text.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    /** The node and its children as XML text without an XML declaration, or null when it can't be written. */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without this property the transformer starts the output with an XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any failure, including a null node, gives null rather than an exception, so callers
            // must check for null.
            return null;
        }
    }
}
