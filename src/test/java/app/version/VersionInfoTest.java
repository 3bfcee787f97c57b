/*
 * Checks VersionInfo.getVersionString against the Kotlin standard library jar actually on the test
 * class path, using the version its manifest records.
 */
package app.version;

import static org.junit.Assert.assertEquals;

import kotlin.KotlinVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.jar.JarFile;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    /** The version reported is the one of the Kotlin standard library on the class path. */
    @Test
    public void reportsKotlinVersionInUse() throws Exception {
        // Finds the jar that holds KotlinVersion through its code source, so the expected value
        // comes from the library that was really loaded.
        File stdlib = new File(KotlinVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String implementation;
        try (JarFile jar = new JarFile(stdlib)) {
            implementation = jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        // Only the part before the first dash is compared, so a manifest value like a.b.c-suffix
        // is expected as a.b.c.
        assertEquals(implementation.split("-")[0], VersionInfo.getVersionString());
    }
}
