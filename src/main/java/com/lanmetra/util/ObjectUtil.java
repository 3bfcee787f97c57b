package com.lanmetra.util;

import java.util.Arrays;

/** Null-safe equality and hashing of values. */
public class ObjectUtil {

    /** True when both are null or a equals b. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** One hash over all the values, in order; null values count as 0. */
    public static int hash(Object... values) {
        // Order matters: hash(a, b) and hash(b, a) usually differ.
        return Arrays.hashCode(values);
    }
}
