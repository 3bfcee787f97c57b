/*
 * Checks that Version.isAtLeast compares dotted versions number by number rather than as text:
 * "6.12.10" is later than "6.12.2" because 10 > 2, and "6.12" counts as equal to "6.12.0".
 */
package com.lanmetra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /** TheChurchApp.getOmniVersion keeps a CodePush version only when it is at least 6.12.2. */
    @Test
    public void comparesPartByPartWithMissingPartsAsZero() {
        assertTrue(Version.isAtLeast("6.12.10", "6.12.2"));
        assertTrue(Version.isAtLeast("6.12", "6.12.0"));
        assertFalse(Version.isAtLeast("6.9.9", "6.12.2"));
    }
}
