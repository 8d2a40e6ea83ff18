package com.mivorio.dev628657.app615407;

public final class ObjectsUtil {

    /**
     * Null-safe equality: two nulls are equal, and boxed values compare by value, not identity.
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
