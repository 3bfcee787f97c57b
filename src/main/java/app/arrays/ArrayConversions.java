package app.arrays;

import java.lang.reflect.Array;

/**
 * <b>Description:</b> Handles the conversion and comparison of primitive arrays.
 */
public abstract class ArrayConversions {

    /**
     * Converts an array of shorts to bytes.
     * <p/>
     * This method converts an array of shorts to bytes by truncating.
     */
    public static byte[] shortsToBytes(short[] input) {
        byte[] output = new byte[input.length];

        for (int x = 0; x < input.length; x++) {
            output[x] = (byte) input[x];
        }

        return output;
    }

    /**
     * Converts an array of bytes to shorts.
     */
    public static short[] bytesToShorts(byte[] input) {
        short[] output = new short[input.length];

        for (int x = 0; x < input.length; x++) {
            // The mask gives the unsigned value, so bytesToShorts reverses shortsToBytes for
            // values 0..255.
            output[x] = (short) (input[x] & 0xFF);
        }

        return output;
    }

    /**
     * Converts a 2-dimensional array of shorts to a 2-dimensional
     * array of bytes.
     * <p/>
     * This method converts an array of shorts to bytes by truncating.
     */
    public static byte[][] shorts2DToBytes2D(short[][] input) {
        // Sized from the first row, so input must be rectangular and non-empty; ragged or empty
        // input throws.
        byte[][] grid = (byte[][]) Array.newInstance(byte.class, input.length, input[0].length);

        for (int row = 0; row < input.length; row++) {
            for (int x = 0; x < input[0].length; x++) {
                grid[row][x] = (byte) input[row][x];
            }
        }

        return grid;
    }

    /**
     * Converts a 2-dimensional array of bytes to a 2-dimensional
     * array of shorts.
     */
    public static short[][] bytes2DToShorts2D(byte[][] input) {
        short[][] grid = (short[][]) Array.newInstance(short.class, input.length, input[0].length);

        for (int row = 0; row < input.length; row++) {
            for (int x = 0; x < input[0].length; x++) {
                grid[row][x] = (short) (input[row][x] & 0xFF);
            }
        }

        return grid;
    }

    /**
     * Converts a 3-dimensional array of shorts to a 3-dimensional
     * array of bytes.
     * <p/>
     * This method converts an array of shorts to bytes by truncating.
     */
    public static byte[][][] shorts3DToBytes3D(short[][][] input) {
        // Every level is sized from element [0][0], so input must be a non-empty regular box.
        byte[][][] grid = (byte[][][]) Array.newInstance(byte.class, input.length, input[0].length, input[0][0].length);

        for (int x = 0; x < input.length; x++) {
            for (int row = 0; row < input[0].length; row++) {
                for (int col = 0; col < input[0][0].length; col++) {
                    grid[x][row][col] = (byte) input[x][row][col];
                }
            }
        }

        return grid;
    }

    /**
     * Converts a 3-dimensional array of bytes to a 3-dimensional
     * array of shorts.
     */
    public static short[][][] bytes3DToShorts3D(byte[][][] input) {
        short[][][] grid = (short[][][]) Array.newInstance(short.class, input.length, input[0].length, input[0][0].length);

        for (int x = 0; x < input.length; x++) {
            for (int row = 0; row < input[0].length; row++) {
                for (int col = 0; col < input[0][0].length; col++) {
                    grid[x][row][col] = (short) (input[x][row][col] & 0xFF);
                }
            }
        }

        return grid;
    }

    /**
     * Converts an array of bytes to integers.
     */
    public static int[] bytesToInts(byte[] input) {
        int[] output = new int[input.length];

        for (int x = 0; x < input.length; x++) {
            // Unsigned read, range 0..255.
            output[x] = input[x] & 0xFF;
        }

        return output;
    }

    /**
     * Converts array of integers to bytes.
     * <p/>
     * This method converts an array of integers to bytes by truncating.
     */
    public static byte[] intsToBytes(int[] input) {
        byte[] output = new byte[input.length];

        for (int x = 0; x < input.length; x++) {
            output[x] = (byte) input[x];
        }

        return output;
    }

    /**
     * Determines if the contents of the two given arrays are the same.
     */
    public static boolean shortArraysEqual(short[] arrayA, short[] arrayB) {
        boolean result = true;
        if (arrayA.length != arrayB.length) {
            return false;
        }

        // Checks every element without stopping at the first difference; null arrays throw.
        for (int i = arrayA.length - 1; i >= 0; i--) {
            result &= (arrayA[i] == arrayB[i]);
        }

        return result;
    }

    /**
     * Determines if the contents of the two given 2D arrays
     * are the same.
     */
    public static boolean shortArray2DEqual(short[][] arrayA, short[][] arrayB) {
        boolean result = true;
        // Same length check per dimension; inner rows of different length compare unequal.
        if (arrayA.length != arrayB.length) {
            return false;
        }

        for (int i = arrayA.length - 1; i >= 0; i--) {
            result &= shortArraysEqual(arrayA[i], arrayB[i]);
        }

        return result;
    }

    /**
     * Determines if the contents of the two given 3D arrays
     * are the same.
     */
    public static boolean shortArray3DEqual(short[][][] arrayA, short[][][] arrayB) {
        boolean result = true;
        if (arrayA.length != arrayB.length) {
            return false;
        }

        for (int i = arrayA.length - 1; i >= 0; i--) {
            result &= shortArray2DEqual(arrayA[i], arrayB[i]);
        }

        return result;
    }

}
