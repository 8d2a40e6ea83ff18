/*
 * Tests whether the bit with value 8 is set; 12 gives true, 4 gives false.
 */
package com.mivorio.dev628657.app615407;

public final class FlagUtil {

    public static boolean isFlagSet(int flags) {
        return (flags & 8) != 0;
    }
}
