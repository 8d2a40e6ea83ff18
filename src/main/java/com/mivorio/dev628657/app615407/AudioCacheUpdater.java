/*
 * Records a finished download in an audio cache map kept in a named file: a SET_DOWNLOADED request
 * loads the map, sets the key's path, cached flag and DOWNLOADED status, saves it, and reports
 * saved, cancelled or error by local broadcast with the request's extras. Requests run one at a
 * time on IntentService's worker thread. onStartCommand runs first on the main thread, puts the
 * service in the foreground on Android O and later, and handles CANCEL at once by stopping the
 * task in the shared volatile field.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    /**
     * A resource id is reused as the notification id, so every foreground start reuses one
     * notification.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set when startForeground is called and cleared at each stopForeground, so teardown after a
     * request or in onDestroy only leaves the foreground when needed.
     */
    private boolean isForeground;

    /**
     * Volatile because the worker thread sets it while onStartCommand and onDestroy read and stop
     * it on the main thread.
     */
    private volatile CancelableTask task;
    private LocalBroadcastManager broadcastManager;

    private void sendCancelledBroadcast(Intent requestIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_ON_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            i.putExtras(requestIntent.getExtras());
        }

        broadcastManager.sendBroadcast(i);
    }

    private void sendErrorBroadcast(Intent requestIntent) {
        Intent i = new Intent();
        i.setAction(ACTION_ON_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            i.putExtras(requestIntent);
        }

        broadcastManager.sendBroadcast(i);
    }

    public static final String ACTION_ON_ERROR = "com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.ERROR";
    public static final String ACTION_ON_CANCELLED = "com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.CANCELLED";

    public static final String ACTION_ON_SAVED = "com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.SAVED";

    private static final String ACTION_CANCEL = "com.mivorio.dev628657.app615407.AudioCacheUpdater.action.CANCEL";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev628657.app615407.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev628657.app615407.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev628657.app615407.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev628657.app615407.extra.PATH";

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before onStartCommand posts the foreground notification on it; it
        // is silent, unbadged and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker thread when the service is torn down,
        // for example after stopSelf from a CANCEL.
        if (task != null) {
            task.stop();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every break handling jumps to the foreground teardown below, so each outcome, including
        // errors and cancellation, leaves the foreground.
        handling:
        if (intent != null) {
            final String action = intent.getAction();


            // All three extras are required; a missing or empty one sends the error broadcast and
            // writes nothing.
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (filename == null || filename.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handling;
                }

                AudioCacheMap map = new AudioCacheMap();
                // Published before loading so a CANCEL arriving in onStartCommand can stop the
                // load.
                task = new CancelFlag();
                try {
                    map.load(this, filename, task);
                    if (task != null && task.isActive()) { // we were cancelled
                        sendCancelledBroadcast(intent);
                        task = null;
                        break handling;
                    }
                    task = null;
                } catch (FileNotFoundException fnfe) {} catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    task = null;
                    break handling;
                }
                // Set downloaded location
                map.setPath(key, path);
                // Mark as downloaded
                map.setCached(key, true);

                // Set status to downloaded
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // map has been updated, need to flush it.
                if (filename != null && filename.length() > 0) {
                    // Kept in a local too, since onDestroy may clear the field from the main thread.
                    final CancelableTask saving = task = new CancelFlag();
                    // An IOException while saving falls through to the error broadcast after this
                    // block.
                    try {
                        map.save(this, filename, saving);
                        if (saving.isActive()) { // we were cancelled
                            sendCancelledBroadcast(intent);
                            break handling;
                        }
                        task = null;
                        Intent i = new Intent();
                        i.setAction(ACTION_ON_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }

                        broadcastManager.sendBroadcast(i);
                        break handling;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // error
                sendErrorBroadcast(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Runs after each handled intent, including a CANCEL that only reaches this point.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // show notification and put it in the foreground.

                NotificationCompat.Builder builder = new NotificationCompat.Builder(
                        getApplicationContext(),
                        channelId
                );

                // Empty text and no timestamp; the title alone says audio is being saved.
                Notification notification = builder.setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            // Handled here because the worker thread may be busy with the request being cancelled,
            // and a queued intent would only run after it.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (task != null) {
                    task.stop();
                }

                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, a CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
