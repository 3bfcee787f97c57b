/*
 * Checks the Gson URL adapter factory: a quoted URL with surrounding spaces reads as the trimmed
 * URL, while a blank string and text without a scheme both read as null instead of throwing.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class UrlTypeAdapterTest {

    /** Feed URLs are read trimmed; blank or malformed ones become null instead of failing the parse. */
    @Test
    public void readsTrimmedUrlsAndDropsBadOnes() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(UrlTypeAdapter.FACTORY).create();
        assertEquals("https://example.org/feed.xml", gson.fromJson("\"  https://example.org/feed.xml \"", URL.class).toString());
        assertNull(gson.fromJson("\"   \"", URL.class));
        // java.net.URL rejects text with no protocol, and the adapter turns that failure into
        // null.
        assertNull(gson.fromJson("\"example.org/no-scheme\"", URL.class));
    }
}
