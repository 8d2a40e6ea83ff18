/*
 * Reads two grid settings from resources, so their values can differ by screen configuration;
 * getDimensionPixelSize converts the reference width into whole pixels for the current density.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;

public final class ScreenUtils {

    /**
     * Whether grids adapt their column count to the screen width (R.bool.adaptive_grid_enabled).
     */
    public static boolean isAdaptiveGridEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid_enabled);
    }

    /**
     * The width, in pixels, that a grid's requested column count was designed for
     * (R.dimen.reference_grid_width).
     */
    public static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
