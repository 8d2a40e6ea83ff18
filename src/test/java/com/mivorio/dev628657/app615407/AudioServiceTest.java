/*
 * Drives AudioService inside Robolectric and checks both the broadcasts it sends and its state.
 * setUp installs fake media players, creates the service, registers a local receiver that turns
 * each broadcast into one string in events, and gives the service a three-track playlist built by
 * PlaylistTest. Each test sends start commands through send, then compares the recorded event
 * sequence with the service and playlist state. The fake players make every track one second long
 * and ready at once, so a test reaches a track's end by moving the main looper's clock forward.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Extra keys are this prefix plus a name such as STATE, TRACK_INDEX or ERROR_MESSAGE. Both the
     * receiver and send depend on the prefix matching the keys the service uses.
     */
    private static final String EXTRA = "com.mivorio.dev628657.app615407.extra.";

    /**
     * Holds one entry per broadcast, in arrival order: a state name, a now-playing text, or
     * "NAME:message" for any other action. Tests clear it between phases so that later asserts see
     * only new events.
     */
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // As a device would: every data source the service sets is a one-second track that
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Gives a duration of 1000 ms and a preparation delay of 0. That is why
                // getDuration returns 1000 and why idling for 1500 ms always passes a track's end.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev628657.app615407.broadcast." + name);
        }
        // The receiver is registered with the LocalBroadcastManager of the service's own context,
        // so it only sees broadcasts the service sends locally.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, so "...broadcast.TRACK_CHANGED" becomes
                // "TRACK_CHANGED".
                String name = action.substring(action.lastIndexOf('.') + 1);
                if (name.equals("STATE_CHANGED")) {
                    events.add(intent.getStringExtra(EXTRA + "STATE"));
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                } else {
                    events.add(name + ":" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
        // Three tracks, which the expected events show as titled "Tone 1" to "Tone 3".
        playlist = PlaylistTest.playlist("screen", 3);
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Builds an explicit intent to the service using the action the service reports. Tests
        // pass -1 as the track index where the command acts on the current track.
        Intent intent = new Intent(action, null, service, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // LocalBroadcastManager delivers through the main looper. Idling here makes every
        // broadcast from this command reach events before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesAndAdvances() {
        send(service.getPlayAction(), 1);
        // Order on play: the now-playing text, then the track change, then Preparing, then Playing
        // at once, because preparation takes no time.
        assertEquals("[Tone 2, TRACK_CHANGED:null, Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("com.mivorio.dev628657.app615407.Audio149656",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        events.clear();
        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", events.toString());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        send(service.getPlayAction(), -1);
        // Paused remains from before the resume, because events was not cleared after the pause.
        assertEquals("[Paused, Playing]", events.toString());

        events.clear();
        send(service.getNextAction(), -1);
        assertEquals("[Tone 3, TRACK_CHANGED:null, Preparing, Playing]", events.toString());
        assertEquals(2, playlist.getCurrentIndex());

        // The last track ends with repeat off: the player stops.
        events.clear();
        // 1500 ms passes the 1000 ms end of Tone 3. That is the last track and repeat is off, so
        // only Stopped follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("[Stopped]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starts on index 2, the last track, so its end must wrap to index 0 under ALL_TRACKS.
        send(service.getPlayAction(), 2);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("[Tone 1, TRACK_CHANGED:null, Preparing, Playing]", events.toString());

        // With ONE_TRACK, the end of track 0 replays it, so the index stays 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        send(service.getPlayAction(), 0);
        ShadowAudioManager audioManager = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
        // The listener is the one the service passed when play asked for audio focus. The test
        // calls it directly to mimic the system.
        AudioManager.OnAudioFocusChangeListener listener = audioManager.getLastAudioFocusRequest().listener;

        // A loss that allows ducking leaves playback running. A transient loss pauses, and a gain
        // then resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void missingAssetStopsAndReportsAnError() {
        AudioItem.Builder item = new AudioItem.Builder();
        // No asset has this name, so the service stops, reports an error with the item's title and
        // holds no track.
        item.uri = "nothing.wav";
        item.title = "Nothing";
        playlist.items.set(0, item.build());
        send(service.getPlayAction(), 0);
        assertEquals("[Stopped, ERROR:Cannot play Nothing]", events.toString());
        assertTrue(!service.hasTrack());
    }
}
