package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;

/**
 * Reads a feed's XML into the handler that asked for it (ContentHandler2.getParser()).
 */
public interface ContentParser
{
    /**
     * Throws when the data can't be read into the handler.
     */
    void parse(String data, ContentHandler2 content) throws Exception;
}
