/*
 * Compares two objects for equality without failing on null. Identical references, including two
 * nulls, are equal; otherwise a's equals method decides, so a null a with a non-null b is unequal.
 */
package com.mivorio.dev628657.app615407;

/**
 * Null-safe object comparison.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
