/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * announces each outcome through local broadcasts. Each step's status is written to shared
 * preferences so other components can poll it with readStatus and its helpers. A load reads a
 * PlaylistFile, checks its age and keeps the result in the static current playlist. An expand
 * builds a new playlist from string-array resources and the current playlist's metadata, and can
 * save it afterwards; a save writes the current playlist to a named file. Cancel requests arrive
 * in onStartCommand while a job may be running, so the cancel flag, file job and expander are
 * volatile fields shared between the two threads.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio149656_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast method.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last value passed to setStatus, kept in step with the preference copy; broadcastError and
     * the not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * File job of the current load or save, replaced by each one; onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Expander of the current or last expand request, which a CANCEL can stop while its build
     * runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so later load and expand
     * requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance; replaced by a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super becomes the worker thread's name.
     */
    public Audio149656_PlaylistManager() {
        super("Audio149656_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age; a LOAD intent built without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.LOAD", null,
                context, Audio149656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key was never written; since preferences persist, the value may
     * come from an earlier service instance. A stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev628657.app615407.Audio149656.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                String saved = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(saved);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.EXPANDING;
    }

    /**
     * True during both load and expand work, because each sets its status before doing anything
     * else.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the persisted value, not the in-memory field, so it works from outside the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a handle to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished jobs when the service goes away; the file job is not marked cancelled while
     * the status is SAVING, so a save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, dispatching on the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (one day) applies only when the extra is absent.
                final long maxAge = intent.getLongExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a cancel that arrives mid-load discards
                    // the result even if the file was read completely.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename ends here without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Copied into a local so every check and read below uses one reference even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // A missing extra yields 0, which is not a valid resource id, so the matching
                    // getStringArray call throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING. An empty filename skips the save
                    // entirely.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev628657.app615407.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before building, so a cancel that arrived earlier skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build so a CANCEL on the main thread
                            // can reach it; artist, genre, album, artwork and asset folder are
                            // copied from the current playlist.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = current.artist;
                                expander.genre = current.genre;
                                expander.album = current.album;
                                expander.artwork = current.artwork;
                                expander.assetFolder = current.assetFolder;
                                playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over a built playlist, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save moves the status on to SAVED or ERROR_SAVING, so EXPANDED is
                        // not the last persisted value in this case.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or filename turns it
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Here we interrupt the whole thing when we are told to cancel
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so the running job
        // sees the cancel at once instead of after itself. stopSelf ends the service, and
        // onDestroy repeats the cancellation for any job still pending or running.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are queued here too; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports the status field, so callers must call setStatus first; the filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the calling thread, so after this returns readStatus sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * The key passed in is "STATUS", the same key readStatus looks up.
     */
    private void saveStatus(String id, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev628657.app615407.Audio149656.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by the action and broadcast strings; the extra keys use a prefix without the
     * Audio149656 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.";
    }

    /**
     * Validates its inputs, then writes a new file job; only IOException is caught, so other
     * exceptions from save reach the caller.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier load's job, so a later cancel marks this save job instead.
            playlistFile = new Playlist.PlaylistFile(toSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sent only after the status is SAVED, with the filename the playlist was written to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable, leaving the
     * matching status for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before reading, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // This local shadows the cancelled field; FAILED is treated like a cancel and
                // leaves the status at LOADING.
                boolean cancelled = (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED);
                if (!cancelled) {
                    // Example: saved at 1,000,000 and now 87,400,000 gives an age of 86,400,000,
                    // which passes a one-day limit; one millisecond later it is STALE. A negative
                    // age (saved time in the future) fails unless maxAge is zero or less.
                    long age = now - playlistFile.savedTime;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent publishes it as
                        // current.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException handler because FileNotFoundException is
                // its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio149656_PlaylistManager.currentPlaylist = playlist;
    }
}
