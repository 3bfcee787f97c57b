/*
 * Checks PixelCube's value equality. Two cubes built from separate but equal arrays must be equal
 * and hash alike. Changing one nested element, or the first byte, must make them unequal.
 */
package app.imagedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PixelCubeTest {

    /**
     * Builds new arrays on every call, so a and b share no array instances; only the first byte
     * and the last element of the second 3-D array vary.
     */
    private static PixelCube cube(byte start, short corner) {
        return new PixelCube(start, (byte) 200,
                new short[][][]{{{1, 2}, {3, 4}}},
                new short[][][]{{{5, 6}, {7, corner}}},
                new short[][]{{9, 10}},
                new short[]{11, 12});
    }

    /** Equality and hash follow the levels and the arrays' contents, not the array instances. */
    @Test
    public void equalityAndHashFollowArrays() {
        PixelCube a = cube((byte) 10, (short) 8);
        PixelCube b = cube((byte) 10, (short) 8);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());

        PixelCube otherElement = cube((byte) 10, (short) 99);
        assertNotEquals(a, otherElement);
        // The equals contract does not require unequal hashes; this assert only holds that the
        // element 99 instead of 8 changes the hash for these inputs.
        assertNotEquals(a.hashCode(), otherElement.hashCode());

        assertNotEquals(a, cube((byte) 11, (short) 8));
    }
}
