/*
 * Replaces WallpaperManager for the gallery tests with two methods that both answer true, so the
 * app's wallpaper paths run. Only the two methods shown are replaced.
 */
package com.mivorio.dev628657.app615407;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not app code: Robolectric 4.18.1's own WallpaperManager shadow names a class that the
 * SDK 35 host lacks (android.app.wallpaper.WallpaperDescription), so any use of WallpaperManager
 * fails. Tests that start the gallery screens put this shadow in its place with
 * {@code @Config(shadows = HostWallpaperManager.class)}; it answers as a phone that allows wallpapers.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }
}
