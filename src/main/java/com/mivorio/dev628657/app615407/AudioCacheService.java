/*
 * Runs an Android service that owns the current audio cache map. It starts helper services to
 * download files, save and load cache maps and update caches other than the current one, then
 * relays their local broadcasts to clients as its own AudioCache broadcasts. Named maps sit in a
 * static concurrent registry, so helper services and later service instances in the same process
 * can find them by file name. Each item status change stamps lastWriteTime and each confirmed save
 * stamps lastCacheTime; the map is dirty while the first is newer. Each download handed to the
 * downloader raises activeDownloads and keeps a foreground notification, and at zero the service
 * saves a dirty map and leaves the foreground.
 */
package com.mivorio.dev628657.app615407;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this instance in two ways: bound clients through ServiceBinder, and started
 * clients through actions in onStartCommand. Both work on the same cacheMap field, which
 * switchCache and the loader receiver can replace at any time.
 */
public class AudioCacheService extends Service implements ResultCallbackHolder {

    /**
     * Static, so entries outlive one service instance; registerCache creates it lazily, and until
     * then findCacheMap sees null and returns null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Local in-process broadcaster set in onCreate; every broadcast method uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Created once and shared by the startForeground notification and the progress updates, so
     * text and progress set by one call stay on the builder for the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy; the
     * null checks keep onCreate from registering a second copy.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to. Downloads are tagged with it, and
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no name.
     */
    String currentCacheName = "";
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name until the
     * saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * A load that waits for a save to finish. The saver receiver starts it after any save outcome,
     * and startLoading clears it once that name is loading.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the load in flight. It serves like savingFileName: it drops duplicate loads and
     * ignores loader broadcasts for other names.
     */
    private String loadingFileName;
    /**
     * Downloads counted for the foreground notification. startForegroundNotification raises it,
     * and the receivers lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps compared by isDirty. Both start at 0, so a fresh service is not dirty
     * until an item changes.
     */
    private long lastWriteTime;
    private long lastCacheTime;
    /**
     * URIs handed to the downloader and not yet finished. The set is created on demand and set
     * back to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    private ResultCallbackHolder.Callback statusListener;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Publishes or withdraws a map under fileName. A non-null map replaces any earlier entry, a
     * null map removes the entry, and a null or empty name does nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map sits
     * under that name.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Reads the per-file flag from the service's private preferences under the notfound_ prefix,
     * the same key markNotFound writes. An empty name gives false without touching preferences.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that wasNotFound reads. apply writes the preference asynchronously, and this
     * class does not clear it again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns the result of a deletion reported by an AudioCacheMap into a DELETED or ERROR
     * broadcast. It is reattached whenever a registered map becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initialised after mapListener because it is declared later. onCreate replaces it if it is
     * null or the EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Starts AudioCacheSaver as a foreground service for the given map. The map goes into the
     * static registry under fileName before the intent is sent, so the name in the intent finds
     * it. An empty name, a null map or a name already being saved does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentCacheName only when it changed after the last confirmed
     * save.
     */
    private void saveIfDirty() {
        if (isDirty()) {
            startSaver(currentCacheName, cacheMap);
        }
    }

    /**
     * Sent instead of a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.ALREADY_IN_CACHE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        in.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(in);
    }

    /**
     * Example: an item change at 5000 ms after a save confirmed at 4000 ms makes the map dirty.
     * The later SAVED broadcast sets lastCacheTime to the current time, which is not older than
     * that write, so the map is clean again.
     */
    private boolean isDirty() {
        return lastWriteTime > lastCacheTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing and alerts
     * only once, so later progress updates replace it quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download and posts the notification under the same id as the foreground
     * notification; the receivers undo the count.
     */
    private void startForegroundNotification(Notification notif) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * The URI counts as pending until one of the receivers removes it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    /**
     * Saves the current map under any given name, not only under currentCacheName.
     */
    final void saveToCache(String fileName) {
        startSaver(fileName, cacheMap);
    }
    /**
     * This setter and the three below pass through to the current map and do nothing when it is
     * null, as after onDestroy. Changes the map reports through its statusListener reach
     * itemListener and mark the cache dirty.
     */
    public final void setCacheFlag(String fromUri, boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, isCached);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        in.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(in);
    }

    /**
     * Sends an ERROR broadcast that carries no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FILE", "");
        broadcaster.sendBroadcast(in);
    }

    /**
     * ERROR broadcast that carries a readable message; callers pass the URI or file as fileName.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.ERROR_MESSAGE", message);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FILE", fileName);
        broadcaster.sendBroadcast(in);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        in.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(in);
    }

    final void broadcastLoaded(String fileName) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(in);
    }

    final void broadcastCancelled(String fileName) {
        Intent in = new Intent();
        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(in);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, which gives clients direct
        // access to the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up, in order, the broadcaster, the notification channel, the current map and the
        // four receivers. The broadcaster must exist before any receiver is registered or any
        // broadcast is sent.
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one is low importance, hidden on the lock
        // screen, without badge, lights or vibration, and has the id the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Replaces a missing or EMPTY map with a fresh one, so the setters and the download code
        // always have a real map to write into.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // Without this listener, item changes would neither mark the cache dirty nor be broadcast
        // as STATUS_CHANGE.
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Reset so the duplicate check in startSaver starts open.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Reset so the duplicate check in startLoading starts open.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast reaches a service that is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map is handed to the saver; its registry entry is static and so outlives this
        // instance.
        saveIfDirty();
        // Listeners are detached so the registered map no longer calls back into this destroyed
        // service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches started commands by action. START and SET_ITEM have empty branches, though
        // the start itself still creates the service.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME while currentCacheName is set saves under
            // currentCacheName. If both are empty, startSaver ignores the call.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save happens only for a dirty map; without it the current
            // map is saved in any case.
            if (!onlyIfChanged || isDirty()) {
                this.saveToCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // startLoading drops the request when the name is null or empty, or when it is already
            // loading.
            startLoading(fileName);
        } else if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY_INTENT");
            // Overwrite, autoplay flag and autoplay intent pass straight through to downloadFile.
            this.downloadFile(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev628657.app615407.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Status listener of the current map. It marks the cache dirty, broadcasts STATUS_CHANGE with
     * the status name and item key, and forwards to statusListener when one is set.
     */
    private ResultCallbackHolder.Callback itemListener = new ResultCallbackHolder.Callback() {
        @Override
        public final void onLoaded(final String itemKey, CacheItem.CacheStatus status) {
            // Any item change keeps isDirty true until the next confirmed save.
            lastWriteTime = System.currentTimeMillis();
            {
                Intent in = new Intent();
                in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.STATUS_CHANGE");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra("com.mivorio.dev628657.app615407.extra.STATUS", status.name());
                in.putExtra("com.mivorio.dev628657.app615407.extra.FILE", itemKey);
                broadcaster.sendBroadcast(in);
            }
            if (statusListener != null) {
                statusListener.onLoaded(itemKey, status);
            }
        }
    };

    /**
     * Makes the map registered under cacheName current and sets currentCacheName to that name
     * either way. If no map is registered, a fresh one is created, registered and filled by a
     * load.
     */
    final void switchCache(final String cacheName, boolean requeueMissing) {
        AudioCacheMap cache;
        cache = findCacheMap(cacheName);
        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap = cache;
            cache.statusListener = itemListener;
            registerCache(cacheName, cache);
            // The empty map becomes current at once, and the loader fills in the stored contents
            // later.
            startLoading(cacheName);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            // With requeueMissing, merge is called on the registered map with the previous current
            // map as its argument. This is skipped when there is no previous map or both are the
            // same object.
            if (requeueMissing && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentCacheName = cacheName;

    }

    final void startLoading(String fileName) {
        // Skips null, empty, and the name already loading; loadingFileName is cleared by the
        // loader receiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // AudioCacheLoader starts as an ordinary service, unlike the saver, which starts as a
            // foreground service.
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    public final boolean requestDownload(String fromUri) {
        // Shorthand for a download that reuses a cached copy, does not autoplay and has no
        // autoplay intent.
        return this.downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with an existing file, or was handed
     * to the downloader. Returns false for a null map, a null or empty URI, or no network.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (!isPending(fromUri)) {
            if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A cached item whose file has gone missing falls through to this and is
                // downloaded again.
                if (!overwrite) {
                    boolean isCached = this.cacheMap.isCached(fromUri);
                    if (isCached) {
                        String toPath = this.cacheMap.getPath(fromUri);
                        File f = new File(toPath);
                        if (f.exists()) {
                            this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            return true;
                        }
                    }
                }

                // Without network the item keeps its status and the method returns false.
                if (NetworkUtil.isAvailable()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // Creates the cache directory, with any parents, before the downloader writes
                    // into it.
                    File pf = new File(this.cacheMap.getDirectory());
                    pf.mkdirs();
                    // The new file name is stored before getPath is called, so TO_PATH points at
                    // that new name.
                    String fileName = this.cacheMap.generateFileName(fromUri);
                    this.cacheMap.setFileName(fromUri, fileName);
                    Intent in = new Intent(this, FileDownloader.class);
                    in.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
                    in.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                    in.putExtra("com.mivorio.dev628657.app615407.extra.ACCEPT_HEADER", "audio/*");
                    in.putExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", autoPlay);
                    // Tags the download with its cache. FileDownloaderReceiver compares this with
                    // currentCacheName to decide whether the current map or AudioCacheUpdater
                    // records the result.
                    in.putExtra("com.mivorio.dev628657.app615407.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                    in.putExtra("com.mivorio.dev628657.app615407.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        in.putExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite argument only decides whether the cache check above is
                    // skipped; the downloader itself is told not to overwrite.
                    in.putExtra("com.mivorio.dev628657.app615407.extra.OVERWRITE", false);
                    ArrayList<String> types = new ArrayList<>();
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    types.add("text/html");
                    in.putStringArrayListExtra("com.mivorio.dev628657.app615407.extra.UNACCEPTABLE_MIME_TYPES", types);
                    // Only a download that is handed on counts, so each count is counted back.
                    this.startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(in);
                    // Marked pending so a second request for the same URI returns true at once,
                    // until a receiver removes the entry.
                    this.addPending(fromUri);
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Reacts only to broadcasts for savingFileName, so results of other saves are ignored. Every
     * outcome clears savingFileName and starts a waiting load. Only SAVED stamps lastCacheTime, so
     * after CANCELLED or ERROR the map stays dirty and saveIfDirty will save it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the time makes isDirty false until the next item change.
                    lastCacheTime = System.currentTimeMillis();
                    {
                        Intent in = new Intent();
                        in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.SAVED");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(in);
                    }
                    savingFileName = "";
                    // The load waited for the save to end, and now starts from the file just
                    // written.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A load flagged MERGE_AND_DELETE folds another cache file into the
     * current cache. A plain load counts only when it is for the current cache name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean mergeSuccess = false;
                        // Loading into the current name is excluded, and the loaded map must
                        // already be registered. Otherwise nothing changes and no LOADED broadcast
                        // is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            AudioCacheMap cache = findCacheMap(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = mapListener;
                                    cache.statusListener = itemListener;
                                    // merge is called on the loaded map with the current map as
                                    // its argument. The loaded map then becomes current and is
                                    // registered under currentCacheName, so the current name now
                                    // points at it.
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCache(currentCacheName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // result is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {

                                        }
                                    }).execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, fileName); // don't try to re-read it again

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // Drops the entry under the loaded name; the map stays
                                        // reachable under currentCacheName.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                mergeSuccess = true;
                            }
                        }

                        if (mergeSuccess) {
                            // The merged map differs from what was last saved, so it is marked
                            // dirty.
                            lastWriteTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentCacheName)) {
                        // loadingFileName still holds this name during switchCache. So if no map
                        // is registered, the startLoading call inside switchCache is dropped by
                        // its guard instead of starting the same load again.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastWriteTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after switchCache, which is what the guard above relies on.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");

                // For a merge source the missing file is only flagged through markNotFound.
                // Otherwise, only a not-found for the load in flight is reported as ERROR.
                if (intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FILENAME");
                // Errors while loading a merge source are dropped; only the load in flight reports
                // ERROR and clears loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This getter and the four below read from the current map. They return false, an empty string
     * or CacheItem.empty() when there is no map.
     */
    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getCachedFilePath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    public final String getCacheFileName(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(fromUri);
        } else {
            return "";
        }
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Removes the file of a cached item. Returns false for a null map, an empty URI or an item
     * that is not cached.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (this.cacheMap.isCached(fromUri)) {
                final String path = this.cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The delete runs asynchronously. Only after it succeeds is the item
                        // marked uncached and READY and DELETED broadcast; a failure broadcasts
                        // the unable_to_delete_file message.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(final boolean result) {
                                if (result) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is only marked uncached and READY,
                        // with no DELETED broadcast.
                        this.cacheMap.setCached(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }

                // True means the item was cached and its deletion was started or not needed, not
                // that the file is gone yet; an empty path also returns true.
                return true;
            }
        }

        return false;
    }

    public final boolean hasCacheItem(String fromUri) {
        // False when there is no current map.
        return cacheMap != null && this.cacheMap.contains(fromUri);
    }

    /**
     * Applies downloader broadcasts to the current map, to pendingDownloads and to the download
     * count. Downloaded files that belong to another cache are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.AUDIO_CACHE_FILENAME");
            // mustCache is true for downloads tagged with the current cache name. Downloads for
            // other caches still update the current map when it holds the URI.
            boolean mustCache = cacheFileName != null && cacheFileName.equals(currentCacheName);
            if ("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download first seen through this broadcast also becomes pending, which
                        // blocks duplicate requests for it.
                        addPending(fromUri);

                        {
                            Intent in = new Intent();
                            in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADING");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
                            in.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", toPath);
                            broadcaster.sendBroadcast(in);
                        }
                    }
                }
            }
            if ("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI leaves pendingDownloads. Read afterwards, it would
                        // always be false for other caches' downloads, and the count would not be
                        // lowered.
                        boolean isPending = mustCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            // Example: two downloads raise the count to 2. The first DOWNLOADED
                            // lowers it to 1 and the notification stays; the second lowers it to
                            // 0, saves a dirty map and removes the notification through
                            // stopForeground(true).
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache name goes to AudioCacheUpdater with all
                    // its original extras plus the cache name, key and path, so that cache records
                    // it. This also runs when the current map held the URI.
                    if (!mustCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.TO_PATH");

                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent in = new Intent("com.mivorio.dev628657.app615407.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                in.putExtras(intent.getExtras());
                            }
                            in.putExtra("com.mivorio.dev628657.app615407.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            in.putExtra("com.mivorio.dev628657.app615407.extra.KEY", fromUri);
                            in.putExtra("com.mivorio.dev628657.app615407.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, in);
                        }
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        // Missing byte extras default to 0.
                        long loaded = intent.getLongExtra("com.mivorio.dev628657.app615407.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev628657.app615407.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.TO_PATH");
                        String title = "";
                        if (toPath != null) {
                            title = toPath;
                            // Takes the last path segment as the notification text; for example
                            // /x/cache/a1.mp3 gives a1.mp3, and a path with no separator is used
                            // whole.
                            int i = title.lastIndexOf('/');
                            if (i < 0) {
                                i = title.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                title = title.substring(i + 1);
                            }
                        }
                        // Byte counts are narrowed to int for setProgress and are reposted under
                        // the foreground notification's id.
                        Notification notif = getNotificationBuilder().setContentText(title).setProgress((int) max, (int) loaded, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Cancel and error lower the count only for current-cache or pending
                        // downloads, matching the downloads that were counted when they started.
                        if (mustCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (mustCache || cacheMap.contains(fromUri)) {
                        // The item keeps ERROR until a new download or delete changes its status.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent in = new Intent();
                            in.setAction("com.mivorio.dev628657.app615407.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.mivorio.dev628657.app615407.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(in);
                        } else {
                            broadcastError();
                        }

                        if (mustCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads of other caches. SAVED always relays
     * DOWNLOADED, and when the key was pending it also releases the entry and the count. CANCELLED
     * and ERROR only release a pending key, without a broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.PATH");
                    // Autoplay fires when the SAVED broadcast carries the AUTOPLAY flag and a live
                    // intent; a cancelled PendingIntent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The count is lowered only for keys still pending, so a key already released
                    // cannot lower it twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.KEY");
                // Non-pending keys are ignored, and no broadcast goes out for a cancelled update.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.KEY");
                // Like CANCELLED, this only releases a pending key, and it sends no ERROR
                // broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
