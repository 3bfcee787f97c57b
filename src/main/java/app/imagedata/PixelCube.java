package app.imagedata;

import app.arrays.ArrayConversions;

/**
 * <b>Description: </b>
 * Holds a start and end level, the difference between them and several arrays of shorts.
 */
public class PixelCube {

    /**
     * First three-dimensional array.
     */
    private short[][][] cubeA;

    /**
     * Second three-dimensional array.
     */
    private short[][][] cubeB;

    /**
     * Two-dimensional array.
     */
    private short[][] grid;

    /**
     * Start and end levels, read as unsigned bytes.
     */
    private int start, end;

    /**
     * Difference between the end and start levels.
     */
    private int span;

    /**
     * One-dimensional array.
     */
    private short[] row;

    /**
     * Creates a new cube object.
     *
     * @param start start level
     * @param end   end level
     * @param cubeA first three-dimensional array
     * @param cubeB second three-dimensional array
     * @param grid  two-dimensional array
     * @param row   one-dimensional array
     */
    public PixelCube(byte start, byte end, short[][][] cubeA, short[][][] cubeB, short[][] grid, short[] row) {
        super();
        // Masking with 0xFF reads the byte as 0..255, so a byte of -1 becomes 255.
        this.start = start & 0xFF; // cast to unsigned
        this.end = end & 0xFF;

        // Computed once from the unsigned levels; it can be negative, e.g. start 200 and end 10
        // gives -190.
        span = this.end - this.start;
        // The arrays are stored by reference, so later changes by the caller show through the
        // getters.
        this.cubeA = cubeA;
        this.cubeB = cubeB;
        this.grid = grid;
        this.row = row;
    }

    /**
     * Returns the first three-dimensional array.
     *
     * @return first three-dimensional array
     */
    public short[][][] getStart() {
        return cubeA;
    }

    /**
     * Returns the second three-dimensional array.
     *
     * @return second three-dimensional array
     */
    public short[][][] getEnd() {
        return cubeB;
    }

    /**
     * Returns the one-dimensional array.
     *
     * @return one-dimensional array
     */
    public short[] getRow() {
        return row;
    }

    /**
     * Returns the two-dimensional array.
     *
     * @return two-dimensional array
     */
    public short[][] getGrid() {
        return grid;
    }

    /**
     * Returns the difference between the end and start levels.
     *
     * @return span between levels
     */
    public int getSpan() {
        return span;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        // Compares levels, span and every array element by element; any null array throws instead
        // of comparing unequal.
        if (obj != null && obj instanceof PixelCube) {
            PixelCube other = (PixelCube) obj;

            if (start == other.getStart2() &&
                    end == other.getEnd2() &&
                    span == other.getSpan() &&
                    ArrayConversions.shortArray3DEqual(cubeA, other.getStart()) &&
                    ArrayConversions.shortArray3DEqual(cubeB, other.getEnd()) &&
                    ArrayConversions.shortArray2DEqual(grid, other.getGrid()) &&
                    ArrayConversions.shortArraysEqual(row, other.getRow()))
            {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * Returns the start level.
     *
     * @return start level
     */
    public int getStart2() {
        return start;
    }

    /**
     * Returns the end level.
     *
     * @return end level
     */
    public int getEnd2() {
        return end;
    }

    @Override
    public int hashCode() {
        // Combines all fields with multiplier 37, matching the fields used by equals.
        return ((((((start * 37 + end) * 37 + span) * 37 + org.bouncycastle.util.Arrays.hashCode(cubeA)) * 37 + org.bouncycastle.util.Arrays.hashCode(cubeB)) * 37 + org.bouncycastle.util.Arrays.hashCode(grid)) * 37 + org.bouncycastle.util.Arrays.hashCode(row));
    }
}
