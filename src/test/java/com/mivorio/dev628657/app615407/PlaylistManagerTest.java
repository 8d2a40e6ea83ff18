/*
 * Exercises Audio149656_PlaylistManager by calling its intent handler directly and capturing the
 * local broadcasts it sends. The tests cover the load, save and expand actions, including their
 * error outcomes. setUp builds the service and registers one receiver for all five result actions.
 * run() then hands an intent to the handler on the test thread, drains the main looper so the
 * queued broadcasts arrive, and insists on exactly one result. The current playlist is static
 * state read through Audio149656_PlaylistManager. It is shared by the manager, the tests and a
 * running AudioService, so each test sets or clears it before the action that depends on it.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name. EXTRA lacks the "Audio149656." segment, so swapping the two prefixes would make every
     * extra unreadable.
     */
    private static final String PREFIX = "com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev628657.app615407.PlaylistManager.extra.";
    /**
     * Save, expand-with-save and load all pass this same name, so a load reads back what an
     * earlier step wrote.
     */
    private static final String FILE = "Audio149656_playlist.json";

    /**
     * Filled on the main looper by the receiver from setUp; run() clears it before each action, so
     * it only ever holds that action's results.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Audio149656_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio149656_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent run(Intent intent) {
        broadcasts.clear();
        // The handler runs synchronously here, so its work is complete on return; idling the main
        // looper then delivers the broadcasts that LocalBroadcastManager queued there.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Requiring exactly one catches a handler that sends both a success and an error broadcast
        // for the same intent.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /**
     * maxAge is in milliseconds and is compared against the age of the saved file.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return run(intent);
    }

    @Test
    public void loadReportsMissingFreshAndStaleFiles() throws Exception {
        // No save has happened yet, so the file is absent and the status is NOT_FOUND, not STALE,
        // even with a zero max age.
        Intent notLoaded = load(0L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Audio149656_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("saved", 2));
        Intent save = new Intent(PREFIX + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(save).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio149656_PlaylistManager.readStatus(manager));
        // Clearing the static playlist forces the next load to rebuild it from the file rather
        // than reuse the saved object.
        Audio149656_PlaylistManager.setCurrentPlaylist(null);

        // A 60000 ms window easily covers the time since the save, so the file counts as fresh and
        // its id and both items come back.
        Intent loaded = load(60000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, Audio149656_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio149656_PlaylistManager.readStatus(manager));

        // Sleeping 5 ms guarantees the file is older than the 1 ms limit in the next load, which
        // is then refused as STALE.
        Thread.sleep(5);
        Intent stale = load(1L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        // The skeleton has an id and an asset path but no items; the expand action is what fills
        // in the tracks.
        Playlist.Builder skeleton = new Playlist.Builder(manager);
        skeleton.id = "screen";
        skeleton.path = "Audio149656/playlist_0";
        Audio149656_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // The playback service waits for this playlist to play its second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service starts before expansion with the "screen" id and track index 1. It must pick
        // up the expanded playlist and land on its second item.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        service.get().onStartCommand(new Intent(service.get().getPlayAction())
                .putExtra("com.mivorio.dev628657.app615407.extra.PLAYLIST_ID", "screen")
                .putExtra("com.mivorio.dev628657.app615407.extra.TRACK_INDEX", 1), 0, 1);

        Intent expand = new Intent(PREFIX + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio149656_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio149656_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio149656_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio149656_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // run() is not used here because saving after expanding yields two broadcasts, while run()
        // requires exactly one.
        broadcasts.clear();
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, broadcasts.size());
        // The order is fixed: EXPANDED is sent first, then SAVED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio149656_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("tone1.wav", expanded.getItem(0).uri);
        // Expansion keeps the skeleton's asset folder, taken from the builder's path.
        assertEquals("Audio149656/playlist_0", expanded.assetFolder);
        assertEquals(3, service.get().getPlaylist().size());
        // Index 1 of the expanded list is tone2.wav, which confirms the service kept the track
        // index it was started with.
        assertEquals("tone2.wav", service.get().getCurrentItem().uri);
        service.destroy();

        // The file written by the expansion's save is expected to load even with a zero max age.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());
        assertEquals(3, Audio149656_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandWithoutPlaylistOrWithBadTypeIsAnError() {
        // With no current playlist and no resource extras at all, expansion reports ERROR with
        // status ERROR_EXPANDING.
        Audio149656_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        Intent error = run(expand);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        // A type name that is no AudioItem.Type constant fails the expansion.
        Audio149656_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("screen", 0));
        // The same intent is reused with extras added, so only the types array differs from a
        // valid expansion.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio149656_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio149656_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio149656_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio149656_track_titles);
        assertEquals("ERROR_EXPANDING", run(expand).getStringExtra(EXTRA + "STATUS"));
    }
}
