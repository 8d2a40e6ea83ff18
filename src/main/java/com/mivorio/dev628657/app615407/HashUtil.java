/*
 * A static hash helper; Arrays.hashCode gives 0 for a null array, so combine(1, null) is 31.
 */
package com.mivorio.dev628657.app615407;

import java.util.Arrays;

public final class HashUtil {

    /**
     * Combines a seed with the hash of the array's elements (not its identity), so arrays that are
     * Arrays.equals hash alike; a null array is allowed.
     */
    public static int combine(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
