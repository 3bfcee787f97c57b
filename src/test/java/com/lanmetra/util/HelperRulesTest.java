/*
 * Pins the behaviour of the small helpers ColorUtils, HeaderUtil and StringUtils by feeding
 * literal inputs and comparing literal outputs, including edge cases such as null, blank,
 * malformed and unquoted values.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /** Palette hex strings parse with or without '#', bad ones give 0; light content needs 3:1 contrast. */
    @Test
    public void colourParsingAndContrastChoice() {
        // Six hex digits get a full FF alpha; eight digits are read with alpha first, and the
        // spaces and '#' around them are dropped.
        assertEquals(0xFF112233, ColorUtils.parseColor("112233"));
        assertEquals(0x80112233, ColorUtils.parseColor(" #80112233 "));
        // Five digits fit neither form, so the result is 0, the same as for null.
        assertEquals(0, ColorUtils.parseColor("#12345"));
        assertEquals(0, ColorUtils.parseColor(null));
        // Going through toHexColor and back keeps the 80 alpha.
        assertEquals(0x80112233, ColorUtils.parseColor(ColorUtils.toHexColor(0x80112233)));

        assertTrue(ColorUtils.isContrasting(0xFF1A237E, Color.WHITE));   // dark blue behind white text
        assertFalse(ColorUtils.isContrasting(0xFFFFEB3B, Color.WHITE));  // yellow behind white text
        // Both colours have the same RGB and differ only in alpha, so with alpha ignored they do
        // not contrast.
        assertFalse(ColorUtils.isContrasting(0x001A237E, 0xFF1A237E));   // alpha is left out
        // Yellow gets black content and dark blue gets white, matching the two contrast checks
        // above.
        assertEquals(Color.BLACK, ColorUtils.getContrastingColor(0xFFFFEB3B));
        assertEquals(Color.WHITE, ColorUtils.getContrastingColor(0xFF1A237E));
    }

    /** Headers are found ignoring case in both map shapes; auth parameters parse, quoted or not. */
    @Test
    public void headerReading() {
        Map<String, List<String>> connectionHeaders = new HashMap<>();
        // A null key, as HttpURLConnection uses for its status line, must not break the
        // case-insensitive lookup.
        connectionHeaders.put(null, Collections.singletonList("HTTP/1.1 401"));
        connectionHeaders.put("SAP_Login_Provider_Ids", Arrays.asList("a,b", "c"));
        // Only the first value in the list, "a,b", is returned; "c" is not joined in.
        assertEquals("a,b", HeaderUtil.getHeaderValue("sap_login_provider_ids", connectionHeaders));
        Map<String, String> webViewHeaders = Collections.singletonMap("content-length", "42");
        assertEquals("42", HeaderUtil.getHeaderValue("Content-Length", webViewHeaders));
        assertNull(HeaderUtil.getHeaderValue("WWW-Authenticate", webViewHeaders));

        Map<String, String> auth = HeaderUtil.parseAuthHeader(
                "Bearer realm=\"app, main\", error=\"invalid_token\", scope=read");
        assertEquals("app, main", auth.get("realm"));
        assertEquals("invalid_token", auth.get("error"));
        assertEquals("read", auth.get("scope"));
        // A null header yields an empty map, not null.
        assertTrue(HeaderUtil.parseAuthHeader(null).isEmpty());

        // Only the leading scheme is changed, matched regardless of case; the http inside the
        // query is left alone.
        assertEquals("https://example.org/a?b=http://c", HeaderUtil.toSecureUrl("HTTP://example.org/a?b=http://c"));
        assertEquals("-1:01:05", HeaderUtil.formatTime(3665_000, false));
        // -1 with true gives the placeholder --:--.
        assertEquals("--:--", HeaderUtil.formatTime(-1, true));
        // Trailing zeros are dropped, so 2f prints as 2x.
        assertEquals("1.25x", HeaderUtil.formatValue(1.25f));
        assertEquals("2x", HeaderUtil.formatValue(2f));
    }

    /** Empty versus blank, XML sniffing, and feed values that parse to null or 0 instead of failing. */
    @Test
    public void stringEdgeCases() {
        // isNotEmpty counts a space as content, while hasText treats spaces and newlines as empty.
        assertTrue(StringUtils.isNotEmpty(" "));
        assertFalse(StringUtils.hasText(" \n"));
        assertTrue(StringUtils.isEmpty(null));
        // Leading whitespace is skipped before the '<' test, and JSON is not taken as XML.
        assertTrue(StringUtils.isXml("\n  <rss/>"));
        assertFalse(StringUtils.isXml("{\"a\":1}"));
        assertTrue(StringUtils.isHexColor("#A1B2C3"));
        // The three-digit short form is rejected.
        assertFalse(StringUtils.isHexColor("#ABC"));

        assertNull(StringUtils.parseOptionalText("t", "   "));
        assertEquals(12.5, StringUtils.parseDouble("t", " 12.5 "), 0);
        // An unparseable number gives 0 instead of throwing.
        assertEquals(0, StringUtils.parseInt("t", "seven"));

        // A UTC calendar, so hour 10 reads the Z time without any shift from the default zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(StringUtils.parseDate("t", "2024-03-07T10:00:00Z"));
        assertEquals(10, utc.get(Calendar.HOUR_OF_DAY));
        Date withOffset = StringUtils.parseDate("t", "2024-03-07T11:00:00+0100");
        // 11:00 at +0100 is the same instant as 10:00Z, so the two Dates are equal.
        assertEquals(utc.getTime(), withOffset);
        assertNotNull(StringUtils.parseDate("t", "2024-03-07"));
        // A bare date parses, while free text gives null.
        assertNull(StringUtils.parseDate("t", "next Sunday"));
    }
}
