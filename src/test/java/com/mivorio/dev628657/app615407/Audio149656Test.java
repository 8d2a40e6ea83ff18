/*
 * Each test starts the real screen with start(), which runs setup and then drain(), so the
 * playlist has loaded before any assertion. drain() pumps everything asynchronous: it idles the
 * main looper, hands each queued start to a fresh playlist manager or to the one AudioService from
 * setUp, and repeats until no start is left. It returns the actions it handled, so tests can check
 * which steps ran. Views are read by id from the activity, from the latest dialog or from a
 * laid-out list row. The track-info tests get their answers from loopback HTTP servers, which
 * tearDown stops.
 */
package com.mivorio.dev628657.app615407;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen through the real activity, AudioService, AudioCacheService and playlist
 * manager. The test plays the system: it hands the bound services their binders, delivers the
 * intents of started services, and gives every track the player opens five seconds of audio.
 * Up navigation looks up the gallery screen, so the host's wallpaper fix applies here too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWallpaperManager.class)
public class Audio149656Test {
    /**
     * Prefix of the app's actions, preference names and extra keys.
     */
    private static final String APP = "com.mivorio.dev628657.app615407.";
    /**
     * Prefix of the playlist manager's actions and broadcasts, e.g. MANAGER + "action.LOAD".
     */
    private static final String MANAGER = APP + "Audio149656.PlaylistManager.";
    private static final String RINGTONE = APP + "SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every server a test starts, stopped in tearDown so that its port and thread are freed.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private ActivityController<Audio149656> controller;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audioService;
    private String[] files;
    private String[] titles;

    @Before
    public void setUp() {
        // Background work runs in place; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The second argument 0 is the preparation delay, so each prepare completes as soon as the
        // looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // File-descriptor sources are keyed by their start offset, so the metadata test's source,
        // built from the same asset's offset, is the one the app's retriever looks up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        files = app.getResources().getStringArray(R.array.Audio149656_track_files);
        // Row i is expected to show titles[i]; files and titles are read in the same order.
        titles = app.getResources().getStringArray(R.array.Audio149656_track_titles);

        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cacheService = cacheController.get();
        // The bind intent must equal, by filterEquals, the one the screen binds with, action and
        // component included; the binder is taken once, with a null intent, and given to every
        // matching bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "audio.action.START", null, app, AudioService.class), null, audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), null, cacheService.onBind(null));
    }

    /**
     * Local broadcasts outlive a test, so the screen and the services stop listening here.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        for (HttpServer server : servers) {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Runs what is posted and hands each started playlist-manager or audio-service intent to its
     * service, until nothing more is asked. Returns the actions handed on, in order.
     */
    private List<String> drain() {
        List<String> actions = new ArrayList<>();
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every action is recorded, including those of services this loop does not run.
            actions.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio149656_PlaylistManager.class.getName())) {
                // A new manager for each intent, called synchronously in place of its worker
                // thread.
                Robolectric.buildService(Audio149656_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                // The same AudioService receives every intent, so playback state carries over;
                // other services' starts are only recorded.
                audioService.onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
        return actions;
    }

    private Audio149656 start() {
        controller = Robolectric.buildActivity(Audio149656.class).setup();
        // Without draining, the playlist load would not have been handled yet.
        drain();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(Audio149656 activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The list creates no view holders until it is measured and laid out; a position outside
        // the 1600 px laid out gives null and fails here.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem contextItem(int group, int index) {
        // The item id is the row position and the group is the action: group 6 opens track info
        // and group 4 shares, as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        controller = Robolectric.buildActivity(Audio149656.class).setup();
        List<String> actions = drain();
        // LOAD is the first action handed on; EXPAND follows only when no saved playlist exists,
        // as the second start checks.
        assertEquals(MANAGER + "action.LOAD", actions.get(0));
        assertTrue(actions.contains(MANAGER + "action.EXPAND"));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(controller.get(), i), R.id.title));
        }
        // The expanded playlist is saved in the app's files directory.
        assertTrue(app.getFileStreamPath("Audio149656_playlist.json").exists());
        controller.pause().stop().destroy();
        // Draining after destroy delivers anything the closing screen asked for before the next
        // start.
        drain();

        // Only the saved file can give the second screen its playlist.
        Audio149656_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildActivity(Audio149656.class).setup();
        actions = drain();
        assertEquals(MANAGER + "action.LOAD", actions.get(0));
        assertFalse(actions.contains(MANAGER + "action.EXPAND"));
        assertEquals(titles[2], text(row(controller.get(), 2), R.id.title));
    }

    @Test
    public void rowAndButtonsDriveTheServiceAndTheControlsFollowItsBroadcasts() {
        Audio149656 activity = start();
        View controls = activity.findViewById(R.id.music_controls);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);

        // Clicking a row starts playback of that row's track through the service.
        row(activity, 1).performClick();
        drain();
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().title);
        // The controls learn the track from the service's broadcasts, which are delivered during
        // drain.
        assertEquals(titles[1], text(controls, R.id.track_title));
        assertEquals(View.VISIBLE, pause.getVisibility());
        // While playing, only pause is shown; the two buttons swap.
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        drain();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        // The paused time blinks, and keeps blinking.
        View time = activity.findViewById(R.id.time_current);
        // The clock is advanced without drain, so only the screen's own posted blinking steps run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        play.performClick();
        drain();
        assertTrue(audioService.isPlaying());
        assertEquals(titles[1], audioService.getCurrentItem().title);

        activity.findViewById(R.id.next).performClick();
        drain();
        assertEquals(titles[2], audioService.getCurrentItem().title);
        assertEquals(titles[2], text(controls, R.id.track_title));

        activity.findViewById(R.id.stop).performClick();
        drain();
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndStoreTheirModes() {
        Audio149656 activity = start();
        // The modes are stored in the preference file named APP + "AudioActivity" and reach the
        // service without a drain, because the assertions follow each click directly.
        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", 0);
        View repeat = activity.findViewById(R.id.indicator_repeat);

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF on fresh
        // preferences.
        repeat.performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        repeat.performClick();
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        repeat.performClick();
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());

        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        // Shuffle toggles between SEQUENTIAL and SHUFFLE.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio149656/playlist_0/" + files[0]);
        // Built from the same offset as the app's own descriptor, so the transform in setUp gives
        // both the same key.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        // Metadata is registered before the screen starts, so it is there when the lookup runs.
        Audio149656 activity = start();

        activity.onContextItemSelected(contextItem(6, 0));
        drain();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The row's title, a blank line, then the tags' artist and title.
        assertEquals(titles[0] + "\n\nTag artist - Tag title", text(info, R.id.title_text));
        // 64000 bit/s is shown as 64 kbps.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    /** A loopback stream server whose /7.html answers status and body, counting requests. */
    private String streamServer(final int status, final String body, final int[] hits) throws IOException {
        // Port 0 takes a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            // The status-page body is sent as ISO-8859-1 bytes with its exact length.
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // The returned URL names /stream, which has no handler; only requests for /7.html are
        // counted, so hits shows how often the status page was fetched.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Starts the screen on a playlist of one track, handed over as the manager would. */
    private Audio149656 startWith(String uri, AudioItem.Type type) {
        Audio149656 activity = start();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Loopback FM";
        item.type = type;
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = Audio149656.class.getName();
        builder.items = new ArrayList<>();
        builder.items.add(item.build());
        // Replaces the playlist that the first start loaded, and the broadcast makes the screen
        // take it up.
        Audio149656_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED"));
        drain();
        return activity;
    }

    @Test
    public void trackInfoOfALiveStreamComesFromItsStatusPage() throws IOException {
        int[] hits = new int[1];
        // Fields in order: 12 listeners, 1 for online, 30 peak, 100 maximum, 9 unique, 128 kbps,
        // then the title, whose own comma is kept.
        Audio149656 activity = startWith(
                streamServer(200, "<html><body>12,1,30,100,9,128,Artist, Band - Song</body></html>", hits), AudioItem.Type.LIVE_STREAM);

        activity.onContextItemSelected(contextItem(6, 0));
        drain();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The stream's playlist title, a blank line, then the title from the status page.
        assertEquals("Loopback FM\n\nArtist, Band - Song", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWhoseStatusPageFailedIsNotAskedAgain() throws IOException {
        int[] hits = new int[1];
        Audio149656 activity = startWith(streamServer(404, "<html><body>gone</body></html>", hits), AudioItem.Type.LIVE_STREAM);

        activity.onContextItemSelected(contextItem(6, 0));
        drain();
        // One request to the status page, answered with 404.
        assertEquals(1, hits[0]);
        // No info dialog follows the failure, so the progress dialog is still the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Asked again, the info opens at once, without stream details and without the page.
        activity.onContextItemSelected(contextItem(6, 0));
        drain();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Loopback FM", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Still one request, because the failure was remembered for this item.
        assertEquals(1, hits[0]);
    }

    @Test
    public void trackInfoOfARemoteFileComesFromItsIcyMetadata() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // As a stream server: metadata only for a client that asks, after every 16 bytes.
            byte[] meta = "StreamTitle='Artist - Song';".getBytes("UTF-8");
            // 16 audio bytes, then the length byte 2, meaning 2 * 16 = 32 metadata bytes, then the
            // 28-byte title text padded with zeros to 32.
            byte[] body = new byte[16 + 1 + 32];
            body[16] = 2;
            System.arraycopy(meta, 0, body, 17, meta.length);
            // StreamInfoTask sends this header, so the interval is announced and the title is
            // read.
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                exchange.getResponseHeaders().add("icy-metaint", "16");
            }
            // icy-br 96 becomes "Bitrate: 96 kbps".
            exchange.getResponseHeaders().add("icy-br", "96");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // An on-demand HTTP item is looked up through its ICY headers.
        Audio149656 activity = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", AudioItem.Type.ON_DEMAND);

        activity.onContextItemSelected(contextItem(6, 0));
        drain();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Loopback FM\n\nArtist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheChosenRow() {
        Audio149656 activity = start();
        row(activity, 0).performClick();
        drain();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share intent is started as an activity and read back from the shadow.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + titles[0], send.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 with item 2 shares row 2, whatever is playing.
        activity.onContextItemSelected(contextItem(4, 2));
        assertEquals("Listening to " + titles[2], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShownUntilExpanded() {
        Audio149656 activity = start();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        // The spinner appears as soon as refresh is chosen, before any service has run.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(drain().contains(MANAGER + "action.EXPAND"));
        // It is removed once the expand has been handled during drain.
        assertNull(refresh.getActionView());
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTrackTheDefaultSound() throws IOException {
        // GalleryTest's LegacyMediaStore is installed as the media store and records each inserted
        // row.
        GalleryTest.LegacyMediaStore mediaStore = Robolectric.setupContentProvider(GalleryTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        // RingtoneManager asks for the sound's type under the user's authority.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // Records the service's result broadcasts in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        AudioItem.Builder item = new AudioItem.Builder();
        // A bare file name; AUDIO_FOLDER gives the asset folder it is read from.
        item.uri = files[1];
        item.title = titles[1];
        item.type = AudioItem.Type.ON_DEMAND;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", item.build())
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Audio149656/playlist_0")
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Called directly, so the copy and the insert happen before the next line.
        service.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), files[1]);
        // The copy in the public notifications folder has the asset's full length.
        assertEquals(app.getAssets().openFd("Audio149656/playlist_0/" + files[1]).getLength(), copy.length());
        ContentValues row = mediaStore.inserted.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification sound now points at the inserted row, id 1.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals(RINGTONE + "RINGTONE_SET", broadcasts.get(0));

        // A track that cannot be read sets nothing and reports an error.
        item.uri = "missing.wav";
        // Same service instance and intent, with only the item replaced.
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item.build());
        service.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        assertEquals(RINGTONE + "ERROR", broadcasts.get(1));
        // Still one row, because the failed copy inserted nothing.
        assertEquals(1, mediaStore.inserted.size());
    }
}
