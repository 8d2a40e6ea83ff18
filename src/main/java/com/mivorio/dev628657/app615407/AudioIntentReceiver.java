/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.mivorio.dev628657.app615407;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
