/*
 * Checks Playlist navigation under the repeat and shuffle modes, its bounds handling and identity,
 * and the PlaylistFile save/load round trip through the context's files. The static playlist()
 * helper is also used by PlaylistManagerTest to build fixed playlists.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count items numbered from 1, each with uri "tone<i>.wav" and title "Tone <i>", under
     * the asset path "Audio149656/playlist_0". A count of 0 gives an empty item list.
     */
    static Playlist playlist(String id, int count) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.path = "Audio149656/playlist_0";
        builder.items = new ArrayList<AudioItem>();
        for (int i = 1; i <= count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "tone" + i + ".wav";
            item.title = "Tone " + i;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(2);
        // At the last index with no repeat mode set, an automatic advance returns false and the
        // index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next moves 2 to 0, and previous moves 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK holds the end of a track, not a user's skip.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        // An automatic advance under ONE_TRACK reports true but stays on index 2, while a manual
        // advance from 1 still moves to 2.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        // With repeat OFF, previous at index 0 stays at 0 instead of wrapping.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = playlist("p", 3);
        // In shuffle mode, next follows positions in shuffleOrder [2, 0, 1]. Index 2 sits at
        // position 0, so it moves to 0 and then to 1; at the last position next returns false, and
        // previous steps back to 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffle();
        List<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
        java.util.Collections.sort(order);
        // After shuffle(), the order must still be a permutation of every index, checked by
        // sorting it to 0..2.
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void invalidIndexesAndIdentity() {
        Playlist playlist = playlist("p", 2);
        // Out-of-range indexes return null rather than throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(2));
        assertNull(playlist.getUri(5));
        playlist.setCurrentIndex(7);
        // Setting index 7 on two items resets the current index to -1, yet isCurrentIndex(-1) is
        // still false.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));

        assertFalse(playlist.isSame(null));
        // Identity goes by id: the same id with no items counts as the same playlist, and a
        // different id with equal items does not.
        assertTrue(playlist.isSame(playlist("p", 0)));
        assertFalse(playlist.isSame(playlist("q", 2)));
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Playlist playlist = playlist("p", 3);
        playlist.name = "Tones";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Saving writes test.json through the context; a fresh PlaylistFile then loads it and
        // rebuilds a Playlist from it.
        new Playlist.PlaylistFile(playlist).save(context, "test.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test.json");
        assertEquals(Playlist.PlaylistFile.State.FINISHED, file.state);
        // savedTime is a wall-clock stamp set at save, so it must fall within the last minute.
        assertTrue(System.currentTimeMillis() - file.savedTime < 60000);
        Playlist loaded = new Playlist(file, context);
        assertEquals("Tones", loaded.name);
        assertEquals("Audio149656/playlist_0", loaded.assetFolder);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.timestamp, loaded.timestamp);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.isSame(playlist));
    }

    @Test
    public void playlistFileMissingOrMalformed() throws Exception {
        try {
            // A missing file throws FileNotFoundException out of load. A truncated JSON file does
            // not throw but leaves the state FAILED.
            new Playlist.PlaylistFile().load(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "bad.json");
        assertEquals(Playlist.PlaylistFile.State.FAILED, file.state);
    }
}
