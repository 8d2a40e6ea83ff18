/*
 * Static lookups of defaults, with getDefaultIndex meant to feed getName.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;

/**
 * The default display names (R.array.default_names) and the default theme.
 */
public final class DefaultNameProvider {

    private DefaultNameProvider() {
    }

    /** The index of the default name to use: the first. */
    public static int getDefaultIndex(Context context) {
        // Always 0, whatever the context, so getName then yields the array's first entry.
        return 0;
    }

    /** The default name at the index. */
    public static String getName(Context context, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.default_names)[index];
    }

    /** The app's theme. */
    public static int getDefaultThemeId(Context context) {
        return R.style.AppTheme;
    }
}
