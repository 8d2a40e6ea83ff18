/*
 * Binds rows of PlaylistAdapter against a two-track playlist from PlaylistTest, with no
 * RecyclerView involved. It checks the title and description text and the marker that flags the
 * current track with an icon for the player state. The second item is replaced by one with no
 * title, to test the fallback title.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes a holder of view type 0 with a FrameLayout as its parent, binds the given position and
     * returns the row view.
     */
    private View bind(PlaylistAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void rowsShowTitlesAndMarkTheCurrentTrack() {
        Playlist playlist = PlaylistTest.playlist("screen", 2);
        // Has no title but has a description, which drives both the fallback title and a visible
        // description.
        AudioItem.Builder untitled = new AudioItem.Builder();
        untitled.uri = "tone2.wav";
        untitled.description = "Second";
        playlist.items.set(1, untitled.build());
        // Track 0 is current and paused, so only its row shows a marker.
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Paused;
        // The listeners do nothing, because no row is clicked or long-pressed.
        PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int i) {
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onItemContextMenu(ContextMenu contextmenu, int i) {
            }
        }, playlist);

        View current = bind(adapter, 0);
        assertEquals("Tone 1", ((TextView) current.findViewById(R.id.title)).getText().toString());
        // This row's description view is hidden entirely.
        assertEquals(View.GONE, current.findViewById(R.id.description).getVisibility());
        ImageView marker = (ImageView) current.findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // In the paused state, the marker is made from the pause-circle drawable.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());

        View other = bind(adapter, 1);
        // An untitled item shows "Track" plus its 1-based position, so position 1 shows "Track 2".
        assertEquals("Track 2", ((TextView) other.findViewById(R.id.title)).getText().toString());
        assertEquals("Second", ((TextView) other.findViewById(R.id.description)).getText().toString());
        // Rows that are not current keep the marker's space but hide it: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.play_marker).getVisibility());
    }
}
