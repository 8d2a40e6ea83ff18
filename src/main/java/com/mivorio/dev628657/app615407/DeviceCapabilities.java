/*
 * Static device checks that take the application instance from MivorioApplication as their
 * context, so no activity is needed.
 */
package com.mivorio.dev628657.app615407;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Questions about what this device allows, asked without an activity at hand.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * True when this device has no wallpaper or the user may not change it, so "set as wallpaper"
     * is turned off.
     */
    public static boolean isWallpaperUnsupported() {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        // From API 24 a policy may forbid setting the wallpaper, which alone makes it unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed()) {
            return true;
        }
        // Below API 23 neither check exists, so the wallpaper counts as supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported();
    }
}
