/*
 * Holds a playlist's metadata, its AudioItems, a current index and the play order that next() and
 * previous() follow: shuffleOrder in SHUFFLE mode, item order otherwise. Playlists are made in
 * three ways. Builder sets fields directly, PlaylistExpander builds one from parallel resource
 * string arrays, and PlaylistFile reads one back from JSON it saved; the public constructor then
 * copies the file's playlist. The two Job subclasses share a volatile state that another thread
 * can set to CANCELLED, and both check it while working. Both build() methods end by shuffling, so
 * shuffleOrder starts out matching the items.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, a shuffle order and repeat and shuffle
 * modes. Asset items are found under assetFolder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Type {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's skip; AUTOMATIC is the end of a track. ONE_TRACK repeat holds only
     * AUTOMATIC advances.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Version of the saved form; saved with the playlist.
     */
    static final int VERSION = 1;

    public String id;
    public String name;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public String assetFolder;
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int version = VERSION;
    /**
     * Never set to null within this class, yet size() still treats null as empty because the field
     * is public.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of the item indexes, followed while shuffleMode is SHUFFLE.
     */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * The last known state of the player for this playlist, kept in step by AudioService.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid index, but removing
     * items from the public list can leave it out of range, and getItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Copies rather than shares. The new playlist gets its own item and shuffle lists holding
        // the same AudioItem objects, and playerState starts at Stopped. The context is not used.
        // The file must already hold a playlist, from load() or from its constructor.
        this(file.playlist);
    }

    private Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        artist = other.artist;
        genre = other.genre;
        album = other.album;
        artwork = other.artwork;
        assetFolder = other.assetFolder;
        type = other.type;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        timestamp = other.timestamp;
        version = other.version;
        items = new ArrayList<AudioItem>(other.items);
        shuffleOrder = new ArrayList<Integer>(other.shuffleOrder);
        currentIndex = other.currentIndex;
    }

    /**
     * True when the screen's playlist is loaded, expanded and saved by the playlist manager rather
     * than built from the resource arrays in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Playlists need no one-time setup before they are compared; kept for the screen's call.
     */
    public static void ensureInitialized() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 stays 2, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even while currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True for the same logical playlist: this one, or one with the same id.
     */
    public boolean isSame(Playlist other) {
        // With a null id only the very same object matches, so two playlists that both lack an id
        // are not the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Makes shuffleOrder a new random permutation of the item indexes.
     */
    public void shuffle() {
        // Built fresh each time so shuffleOrder always has exactly size() entries: 3 items give a
        // permutation of [0, 1, 2] such as [2, 0, 1], and an empty playlist gives an empty order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS; otherwise
     * the current track stays and the result is false.
     */
    public boolean next(AdvanceType advanceType) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds only when there is a current track; with none, an automatic advance
        // moves on as in any other mode.
        if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With shuffleOrder [2, 0, 1] and currentIndex 0, playPosition is 1, position becomes 2
        // and the new currentIndex is shuffleOrder[2] = 1. With no current track playPosition is
        // -1, so play starts at position 0.
        int position = playPosition() + 1;
        // From currentIndex 1 in that order, position 3 is past the end: ALL_TRACKS wraps to
        // position 0 (index 2), and any other mode returns false with currentIndex unchanged.
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps with ALL_TRACKS and
     * otherwise stays on the first.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // Unlike next(), ONE_TRACK has no effect here, and the result is true even when the track
        // does not change. In item order from index 0 with 3 items, position -1 becomes 2 (the
        // last) with ALL_TRACKS and 0 otherwise; with no current track, position -2 takes the same
        // path.
        int position = playPosition() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        // The shuffle order is followed only while its length matches the item count. Items added
        // after shuffle(), or a loaded order of another length, make play fall back to item order
        // until shuffle() runs again.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int indexAt(int position) {
        // position must lie in 0..size()-1; next() and previous() clamp it before calling.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * The current track's place in play order, -1 when there is none.
     */
    private int playPosition() {
        // A currentIndex missing from shuffleOrder, such as -1, gives -1, so next() begins at the
        // first position.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Collects a playlist's fields; path becomes the playlist's assetFolder, and null items an
     * empty list.
     */
    public static class Builder {

        public enum State {
            STARTED,
            CANCELLED,
            FINISHED
        }

        public String path;
        public volatile State state;
        public List<AudioItem> items;
        public long timestamp;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;

        public Builder(Context context) {
        }

        /**
         * Each call makes a new Playlist with its own copy of the item list, so later changes to
         * items do not reach it; currentIndex starts at -1 and a fresh shuffle order is made.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.assetFolder = path;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            if (items != null) {
                playlist.items.addAll(items);
            }
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * What PlaylistExpander and PlaylistFile share: a state that the playlist manager watches from
     * another thread and may set to CANCELLED.
     */
    public abstract static class Job {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so that a CANCELLED written by the watching thread is seen at the worker's next
         * check without locking. setTracks() and save() set RUNNING without checking first, so
         * only a cancel that arrives while they run takes effect; load() checks before it starts.
         */
        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the resource string-arrays, one item per index; cancel() stops it
     * between tracks.
     */
    public static class PlaylistExpander extends Job {

        public String artist;
        public String genre;
        public String album;
        public String artwork;
        public String assetFolder;
        /**
         * Filled in place across setTracks() and build(); build() hands out this same object, not
         * a copy.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Arrays of unequal length give as many items as the shortest; a type that is no
         * AudioItem.Type name fails the expansion.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // For example, 5 files, 5 titles, 4 descriptions and 5 types give 4 items.
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            // The state is read before each track, so a cancel() from another thread stops the
            // loop after the item in progress and leaves CANCELLED for build().
            for (int i = 0; i < count && state == State.RUNNING; i++) {
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = files[i];
                builder.title = titles[i];
                builder.description = descriptions[i];
                try {
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                } catch (IllegalArgumentException e) {
                    // Items added before the bad type stay in the list, but build() returns null
                    // for FAILED.
                    state = State.FAILED;
                    return this;
                }
                // Appends to any items already present, so a second setTracks() call adds to the
                // list rather than replacing it.
                playlist.items.add(builder.build());
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A cancel that lands after setTracks() finished but before build() still gives null.
            // Without any setTracks() call the state is PENDING and an empty playlist is built.
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.assetFolder = assetFolder;
            // Records when the expansion finished, not when the tracks were set.
            playlist.timestamp = System.currentTimeMillis();
            playlist.shuffle();
            state = State.FINISHED;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one. A missing file throws
     * FileNotFoundException; content that cannot be read as a playlist ends FAILED.
     */
    public static class PlaylistFile extends Job {

        /**
         * When the playlist was saved, in epoch milliseconds.
         */
        public long savedTime;
        /**
         * Null after the no-argument constructor until a load() succeeds; save() needs it set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Set before toJson() so the written file carries this save's time.
            savedTime = System.currentTimeMillis();
            // MODE_PRIVATE replaces an existing file of the same name instead of appending to it.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        public void load(Context context, String filename) throws IOException {
            // Checked before the file is opened and again after it is read, so a cancel that
            // arrives during the read skips parsing and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            String text;
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                fromJson(new JSONObject(text));
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        private static String readText(InputStream in) throws IOException {
            // Bytes are collected whole and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads is not broken.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }

        /**
         * org.json's put removes a key whose value is null, so null text fields are simply absent
         * from the file; string() reads an absent key back as null because isNull is also true for
         * a missing key.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTime", savedTime);
            json.put("version", playlist.version);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("artist", playlist.artist);
            json.put("genre", playlist.genre);
            json.put("album", playlist.album);
            json.put("artwork", playlist.artwork);
            json.put("assetFolder", playlist.assetFolder);
            // Enums are stored by name, so reordering constants keeps old files readable while
            // renaming one makes load() end FAILED.
            json.put("type", playlist.type.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("timestamp", playlist.timestamp);
            // The current track is saved as its index into items, e.g. 2 for the third item.
            json.put("currentIndex", playlist.currentIndex);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            // Everything is read into a new Playlist and assigned to the field only at the end, so
            // a failure part-way leaves the previously held playlist unchanged.
            Playlist loaded = new Playlist();
            savedTime = json.getLong("savedTime");
            loaded.version = json.getInt("version");
            loaded.id = string(json, "id");
            loaded.name = string(json, "name");
            loaded.artist = string(json, "artist");
            loaded.genre = string(json, "genre");
            loaded.album = string(json, "album");
            loaded.artwork = string(json, "artwork");
            loaded.assetFolder = string(json, "assetFolder");
            loaded.type = Type.valueOf(json.getString("type"));
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loaded.timestamp = json.getLong("timestamp");
            // items and shuffleOrder are required arrays; a file lacking either fails with
            // JSONException.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = string(itemJson, "uri");
                builder.title = string(itemJson, "title");
                builder.description = string(itemJson, "description");
                builder.type = AudioItem.Type.valueOf(itemJson.getString("type"));
                loaded.items.add(builder.build());
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                // Indexes are taken as stored; if the list's length differs from the item count,
                // play order ignores it.
                loaded.shuffleOrder.add(order.getInt(i));
            }
            // setCurrentIndex turns a saved index that falls outside the loaded items into -1.
            loaded.setCurrentIndex(json.getInt("currentIndex"));
            playlist = loaded;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
