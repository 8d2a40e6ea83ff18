/*
 * Plays one playlist at a time on the main thread. Commands arrive through onStartCommand. A PLAY
 * for a playlist the service does not hold waits in pendingPlaylistId until onPlaylistLoaded posts
 * the playlist to the main handler. startTrack builds a fresh MediaPlayer per track and prepares
 * it asynchronously. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts it. Audio focus is requested on each start and given up when the player is
 * released.
 */
package com.mivorio.dev628657.app615407;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer. Started with the START/PLAY/PAUSE/STOP/PREVIOUS/NEXT
 * actions and bound through a ServiceBinder; reports its state, the now-playing text, seeks, track
 * changes and errors as local broadcasts, holds audio focus while playing and shows a foreground
 * notification while playing.
 */
public class AudioService extends Service implements FocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as the STATE extra of STATE_CHANGED and must stay as spelled.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.mivorio.dev628657.app615407.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev628657.app615407.broadcast.";
    private static final String EXTRA = "com.mivorio.dev628657.app615407.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's static calls; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; reset once used.
     */
    public int resumePosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioFocusHelper focusHelper;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean playWhenReady = true;
    /**
     * Set only when a non-ducking focus loss paused playback, so regaining focus resumes just that
     * case.
     */
    private boolean resumeOnFocusGain;
    /**
     * Taken from the last start intent that had an action and echoed in every STATE_CHANGED
     * broadcast; an intent without the extra keeps the old value.
     */
    private int playerType;
    /**
     * Id of a playlist that a PLAY asked for but the service does not hold yet; cleared once that
     * playlist arrives.
     */
    private String pendingPlaylistId;
    /**
     * The index that PLAY asked for, -1 meaning the current track.
     */
    private int pendingTrackIndex;

    /**
     * Called on the playlist manager's worker thread once a playlist is loaded; a PLAY that waited
     * for this playlist starts on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * The same as onPlaylistLoaded, for an expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID plays from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded, and play once onPlaylistLoaded brings it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the PLAY still waits, and runs only when onPlaylistLoaded
                // later brings a playlist with that id.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // stop releases the player first; stopSelf then ends the service, which is destroyed
            // once no client is bound.
            stop();
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            // A track starts only when previous or next returns true; false leaves playback as it
            // is.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist becomes the service's own; it does not change what is playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Copies the current state in, so the new playlist reports the player's real state
            // before the next setState.
            playlist.playerState = state;
        }
    }

    /**
     * Whether a track that finishes preparing starts at once; every PLAY sets it again.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A remote (http/https) item plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasShareableUri();
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Empty when nothing plays.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track length in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent broadcast = new Intent(BROADCAST + "POSITION_CHANGED");
            // The broadcast carries the requested position, not one read back from the player.
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player must not be asked for its position or duration
        // before it is prepared; Paused also covers a prepared track that never started.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Resumes a paused track when index is -1 or the current one; otherwise starts the track at
     * index (the playlist's current one, or the first, for -1).
     */
    private void play(int index) {
        playWhenReady = true;
        if (playlist == null) {
            return;
        }
        // Example: paused on track 3, a PLAY with -1, or with 3 while track 3 is still the same
        // item, resumes; a PLAY with 5 starts track 5. A playing track asked for again falls
        // through and restarts from the beginning.
        if (state == PlaybackState.Paused && player != null
                && (index == -1 || (playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getItem(index))))) {
            startPlayer();
            return;
        }
        if (index == -1) {
            // A current index of -1 becomes 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        startTrack(index);
    }

    private void playPending(Playlist loaded) {
        // A load of some other playlist, or one arriving after the pending PLAY was already
        // served, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // With no item at index, the current track and state stay as they are.
        if (item == null) {
            return;
        }
        // The old player goes first, which also abandons focus and drops the notification.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item without a title shows its uri instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
        } catch (IOException | IllegalArgumentException e) {
            // fail reports the error with this track's title, which was set above.
            fail();
            return;
        }
        Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textChanged);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Preparing is broadcast before prepareAsync, and onPrepared arrives later on the main
        // looper, so listeners always see Preparing before Playing or Paused.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // resumePosition applies to one prepared track only; it is cleared even when it was not
        // used.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        if (playWhenReady) {
            startPlayer();
        } else {
            // With playWhenReady off, the track stays prepared and silent until a later PLAY
            // resumes it.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Starts or resumes the prepared player once audio focus is granted.
     */
    private void startPlayer() {
        if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            // Denied focus leaves the track prepared but Paused, without the foreground
            // notification.
            setState(PlaybackState.Paused);
            return;
        }
        // Full volume undoes any ducking from an earlier focus loss.
        player.setVolume(1.0f, 1.0f);
        player.start();
        setState(PlaybackState.Playing);
        // Posting the notification again on each start updates its title for the new track.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Pausing keeps audio focus; only releasePlayer gives it up.
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Cleared before Stopped is broadcast, so listeners that read the service see no track.
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides, for an AUTOMATIC advance, whether another track follows; when none
        // does, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would start the next track.
        return true;
    }

    /**
     * Stops, then reports the error, so that the screen's Stopped handling does not blank the
     * message.
     */
    private void fail() {
        // The message is built first because stop clears nowPlayingText.
        String message = getString(R.string.audio_service_error, nowPlayingText);
        stop();
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1.0f, 1.0f);
            // Only a pause caused by a focus loss is resumed; a Stopped or Playing service is not
            // restarted.
            if (resumeOnFocusGain && state == PlaybackState.Paused) {
                startPlayer();
            }
        }
        // Cleared on every gain, so a later gain does not resume an old pause.
        resumeOnFocusGain = false;
    }

    /**
     * A ducking loss lowers the volume; any other loss pauses until focus comes back.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            // Set after pause, so only a loss that really paused playback is resumed later; a loss
            // while paused or stopped sets nothing.
            resumeOnFocusGain = true;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Focus is abandoned only when a player existed, so calls with no player leave focus
            // alone.
            focusHelper.abandonFocus();
        }
        stopForeground(true);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST + "STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shows the track playing; a tap opens the audio screen.
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating the channel on every build makes no duplicate, because a channel with an
            // existing id is not created again.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Audio149656.class);
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.audio_playback_notification_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }
}
