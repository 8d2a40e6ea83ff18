/*
 * Checks through the package manager which wallpaper intents some installed app can handle, and
 * opens the set-wallpaper action.
 */
package com.mivorio.dev628657.app615407;

import android.app.Activity;
import android.content.Intent;

/**
 * The other ways of setting a wallpaper, besides the app's own "set as" chooser.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /**
     * True when some app takes a photo through ACTION_ATTACH_DATA, so the "set as" chooser is
     * preferred over streaming the photo into WallpaperManager.
     */
    public static boolean prefersSetAsIntent() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * True when some app offers its own wallpaper picker (ACTION_SET_WALLPAPER).
     */
    public static boolean hasAlternateSetter() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * Opens the wallpaper picker found by {@link #hasAlternateSetter()}.
     */
    public static void launchAlternateSetter(Activity activity) {
        // startActivity fails when nothing handles the intent, so call hasAlternateSetter first.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        // Uses the application singleton's package manager, so no context is needed, but
        // MivorioApplication must already exist; null means that no activity matches.
        return intent.resolveActivity(MivorioApplication.getInstance().getPackageManager()) != null;
    }
}
