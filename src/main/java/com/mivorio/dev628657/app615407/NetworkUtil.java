/*
 * Answers whether the device has a connected active network by asking the connectivity service
 * through the application instance. It therefore needs MivorioApplication.onCreate to have run,
 * because getInstance() is null before that.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers without a Context of their own; they use the application's.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when there is an active network connection.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both end in false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
