/*
 * onStartCommand runs on the main thread and, on O and later, makes the service foreground before
 * the request is queued. onHandleIntent then runs on the worker thread: it finds the map by file
 * name, saves it with a CancelFlag kept in task, and always sends exactly one reply. onDestroy
 * raises that flag and removes the foreground notification.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the AudioCacheMap registered with AudioCacheService under FILENAME to
 * the private file of that name, and answers by local broadcast: SAVED, CANCELLED or ERROR (also
 * when no map is registered). Each answer copies the request's extras. It is started as a
 * foreground service, so on O and later it shows the saving notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_ON_SAVED = "com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ON_CANCELLED = "com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ON_ERROR = "com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev628657.app615407.extra.FILENAME";
    private static final String channelId = "audio_cache";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancelableTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done here, on the main thread, so the foreground call happens at once for every start,
        // even while an earlier save still occupies the worker thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AudioCacheService, the saver's only starter, makes the channel in its onCreate.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false).build();
            // Using the same id on every start replaces the one notification instead of adding
            // another.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops a save still running on the worker thread.
     */
    @Override
    public void onDestroy() {
        if (task != null) {
            task.stop();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // Starts as ERROR, so a missing map and an IOException both answer ERROR.
        String action = ACTION_ON_ERROR;
        if (map != null) {
            CancelableTask cancel = new CancelFlag();
            task = cancel;
            try {
                map.save(this, fileName, cancel);
                // save returns without writing when cancelled, so CANCELLED means the file was
                // left as it was.
                action = cancel.isActive() ? ACTION_ON_CANCELLED : ACTION_ON_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
