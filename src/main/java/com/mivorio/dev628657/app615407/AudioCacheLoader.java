/*
 * Loads a saved audio cache on the IntentService worker thread. Each request builds a fresh map
 * and fills it from the private file. AudioCacheService only gets the map when the load ran to the
 * end, and the request always ends with exactly one local broadcast. The CancelFlag kept in task
 * lets onDestroy cut a running load short.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file named by FILENAME into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and answers by local broadcast: LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR. Each answer copies the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_ON_LOADED = "com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_ON_FILE_NOT_FOUND = "com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ON_CANCELLED = "com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ON_ERROR = "com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev628657.app615407.extra.FILENAME";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancelableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Stops a load still running on the worker thread.
     */
    @Override
    public void onDestroy() {
        if (task != null) {
            task.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The new map reaches no one until registerCache, so a cancelled or failed load leaves
        // nothing behind.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        CancelableTask cancel = new CancelFlag();
        task = cancel;
        String action;
        try {
            map.load(this, fileName, cancel);
            // A flag that reads active after load means onDestroy stopped it; the map then holds
            // nothing, because load swaps entries in only at the end.
            if (cancel.isActive()) {
                action = ACTION_ON_CANCELLED;
            } else {
                // The service finds the loaded map by name when LOADED arrives.
                AudioCacheService.registerCache(fileName, map);
                action = ACTION_ON_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = ACTION_ON_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = ACTION_ON_ERROR;
        }
        task = null;

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FILENAME included, lets receivers tell which file the
        // answer is for.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
