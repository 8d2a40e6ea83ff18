/*
 * Static, stateless helper that starts the given intent from the given activity; the private
 * constructor prevents instances.
 */
package com.mivorio.dev628657.app615407;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from one another.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
