/*
 * Shows a list of audio tracks with transport controls, driving playback through a bound
 * AudioService and download state through a bound AudioCacheService; both are bound in onStart and
 * released in onStop. The playlist is either built from four parallel string arrays in onCreate or
 * loaded and expanded by Audio149656_PlaylistManager. That manager's broadcasts reach
 * PlaylistManagerReceiver, which installs the result and syncs it into the service. Service
 * broadcasts drive the seek bar, times, title and play/pause buttons, while CacheSyncTask
 * reconciles cache records with files in the background. Shuffle and repeat choices persist in
 * preferences, and the per-item context menu sets system sounds, shares, shows track info dialogs
 * and manages downloads.
 */
package com.mivorio.dev628657.app615407;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio activity.
 */
public class Audio149656 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Being static, one helper is shared by every instance of this activity; isParentReachable
     * asks it whether the parent screen can be reached for the "material" style.
     */
    private static MivorioActivity.NavigationHelper parentNavigator = new MivorioActivity.NavigationHelper();

    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them to decide which dialog
     * sections are visible.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured from the live view
     * in onSaveInstanceState and reapplied in onPrepareDialog, so a rotated dialog reopens at the
     * same place in a long description.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info lookup produced nothing. onPrepareDialog skips a new
     * network fetch for that same uri and opens the dialog with empty info instead. The field is
     * volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), saved under
     * "GettingTrackInfo" so a recreated activity resumes the lookup, and cleared once info
     * arrives, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it, and so the completion callbacks can read its result.
     */
    Cancelable trackInfoTask;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * True while the info dialog is meant to be open. Its OK button and cancel clear it,
     * onPrepareDialog fills the views only while it is set, and onCreate uses it to pick the
     * playlist load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    private ResultCallbackHolder pendingCacheLoad;

    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than from
     * the resource arrays; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or adapter refresh plays track 0, after which it is
     * cleared so the start happens once.
     */
    private boolean playFromStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, present only while the menu keeps the refresh action;
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Service obtained from the binder in audioServiceConnection; null until the first connection
     * and again after onDestroy.
     */
    private AudioService audioService;
    private Playlist playlist;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Later code
     * compares it with R.string.no_track to decide whether to overwrite or blank the title, and it
     * is saved across recreation.
     */
    private String statusText;

    /**
     * Set from bindService's return value in onStart rather than from the connection callback, so
     * a bind that succeeded but has not connected yet still counts and is unbound in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast receivers registered in onStart and unregistered and nulled in onStop; null
     * means not registered, which is how onStart avoids registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation started on each cache service connection; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Views looked up lazily by the setter helpers. onStop resets trackTitleView and seekBar so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Exactly one of these is made visible by updatePlayPauseButtons; play shows unless this
     * playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint colours for the music controls, replaced by applyToolbarTheme. The active colour tints
     * buttons and text, while the inactive one tints shuffle and repeat indicators when those
     * modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Index into DefaultNameProvider's names, with -1 meaning not yet chosen. onCreate fills it,
     * and the share actions use the name when no track text is available.
     */
    int defaultNameIndex = -1;

    /**
     * Palette swatch colour from the toolbar, also painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity's own file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628657.app615407.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so a non-null preferences object always yields a
     * mode. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Stored preference wins, then the playlist's mode, then the service's, then OFF. Because the
     * stored read already supplies OFF as default, the fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: preference, playlist, service, then SEQUENTIAL, with the
     * later steps reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the index saved under "listIndex" in the activity's default preferences; with
     * nothing saved it scrolls to 0, the top.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can return there.
     * findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully visible, for
     * example an empty list, and that is stored as 0. commit writes before returning, so the value
     * is on disk when onPause ends.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist isSame
     * this one. Receivers and the prev/next buttons use it to tell this list's playback from
     * another list's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
               (playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Only a read-write mount counts here, unlike CacheSyncTask, which also accepts
     * MEDIA_MOUNTED_READ_ONLY since it only checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist. For example,
     * if the service is playing another playlist, play stays visible and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playingThisPlaylist = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error toasts. Any type other than
     * ringtone, notification or alarm throws, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Returns false only when a TelephonyManager is returned and reports PHONE_TYPE_NONE; a null
     * manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int type, int itemIndex) {
        // The pending fields let the permission answer, which arrives later in
        // onRequestPermissionsResult or onActivityResult, finish this same request. The type
        // doubles as the permission request code, matching the MENU_GROUP_SOUND_* values.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        // Without the storage permission the method either explains first or asks directly, and
        // returns. In both cases the sound is set only when the grant comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons share one listener: positive asks for the permission with the
                // remembered code, and negative or cancel drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio149656.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

                return;
            }

            // No rationale needed, so the system prompt is shown directly; the pending fields stay
            // set for onRequestPermissionsResult to use.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already held: the menu group is mapped to the matching RingtoneManager type.
        // An unknown type does nothing, and the pending request is then cleared.
        switch (type) {
            case MENU_GROUP_SOUND_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_SOUND_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_SOUND_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * From API 23 the write-settings permission is granted per app through a system screen, so
     * Settings.System.canWrite is asked; on older versions it is granted at install and true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean retval;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * Opens the system write-settings screen after the user confirms. The screen's result returns
     * as request code 50 in onActivityResult, which retries setSoundWithPermission when the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package Uri makes the settings screen open on this app's own
                                // entry instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev628657.app615407"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons, so callers switch on which; back or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio149656.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * behind each other.
     */
    private Toast toast = null;

    /**
     * Null or empty text is ignored, and the toast is created on first use.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and then wraps it in
     * R.string.listening_to. For example, title "Song", artist "A", empty album and year "1999"
     * give "Song (A, 1999)". A shareable uri is appended after a space, an item without a title
     * falls back to its uri, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlayingText = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";

                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;

                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A null url returns false, so an item without a uri never starts a live-stream fetch and goes
     * straight to the dialog.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean retval = (url != null) && (!url.equals(lastBadHtml));
        return retval;
    }

    /**
     * Clears the lookup bookkeeping at once, then posts the dialog work to handler so it runs on
     * the thread that created the activity, even when the lookup callback fires elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String metaData;

                    // Identity comparison with the shared empty instance. For example, a song
                    // title "X" makes the dialog title item.title, two line separators, then "X".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title);
                        // A non-zero status selects the online wording, and the listener counts
                        // and bitrate follow on separate lines.
                        metaData = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                                   getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                   getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                   getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                   getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metaData = "";
                    }

                    trackInfoShoutcast = metaData;
                    // Artist, album and year are cleared so those dialog sections are hidden, and
                    // the scroll resets to the top for the new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and that a ringtone is not being set without telephony; each failure
     * shows a long toast. Only then does SetRingtoneService get the item, the asset folder and the
     * sound type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio149656.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio149656.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628657.app615407.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628657.app615407.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev628657.app615407.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio149656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio149656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio149656.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view leaves the text unset without
     * failing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the saved state and later comparisons see
     * the newest text even without a title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Passing 0xffffffff makes the method take the control colour from the toolbar theme; any
     * other value is used directly. The inactive colour is then derived from the active one
     * through the same theme, and both are pushed onto every control view that exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = activeColor = ThemeUtil.getControlColor(ThemeUtil.withTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.withTheme(this, toolbarTheme), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Walks the playlist in the background and brings cache records into line with the files on
     * disk and with the service's live state. doInBackground returns true when any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute; every field read during the run goes
         * through this reference.
         */
        Audio149656 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retval = false;

            // With no playlist or no cache service the task changes nothing and reports false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean mounted = false;
                String state = Environment.getExternalStorageState();
                // A read-only mount is enough here, because the task only checks whether cached
                // files exist.
                if ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                    mounted = true;
                }

                // Network availability is read once for the whole run; it decides whether queued
                // downloads are requested again.
                boolean canNetwork = NetworkUtil.isAvailable();

                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item, and playingThisPlaylist
                    // keeps that playlist's items out of the live status updates below.
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk between items.
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrent = false;
                            if ((currentItem != null) && (item.uri != null) &&
                                (currentItem.uri != null)) {
                                // Both uris go through normalizeUri and are compared ignoring
                                // case, so spellings that normalize to the same key count as the
                                // same track.
                                String key1 = AudioItem.normalizeUri(item.uri);
                                String key2 = AudioItem.normalizeUri(currentItem.uri);
                                thisIsCurrent = key1.equalsIgnoreCase(key2);
                            }

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // marked as cached, but the file may be gone
                                    boolean fileExists = false;

                                    // The file is checked only when storage is mounted and the
                                    // record names a file; otherwise it counts as missing, so an
                                    // unmounted card clears the cached flags.
                                    if (mounted &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getCachedFilePath(uri);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        retval = true;
                                    }
                                } else {
                                    // marked as downloaded: mark as cached if the file exists, otherwise reset
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (mounted &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.audioCacheService.getCachedFilePath(uri);
                                            File file = new File(filePath);

                                            fileExists = file.exists();
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        retval = true;
                                    }
                                }

                                // restart queued downloads, and mark items that are no longer playing as stopped
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items are requested again only when the network is up and
                                // the item is downloadable and not live; without network they stay
                                // queued.
                                if ((canNetwork) && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    // A record left as PLAYING or STREAMING for an item that is no
                                    // longer current is marked STOPPED. For example, if track 2
                                    // says PLAYING but the service moved to track 3, track 2
                                    // becomes STOPPED.
                                    if (!playingThisPlaylist || !thisIsCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        retval = true;
                                    }
                                }
                            }

                            // This runs whether or not the item had a cache record, so the current
                            // track's status always follows the service: streaming, playing or
                            // paused.
                            if (playingThisPlaylist && thisIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    retval = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    retval = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound: only the file checks run, and playing statuses are left as
                    // they are because there is no live state to compare.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // marked as cached, but the file may be gone
                                    boolean fileExists = false;

                                    if (mounted &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String filePath = activity.audioCacheService.getCachedFilePath(uri);
                                        File file = new File(filePath);

                                        fileExists = file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        retval = true;
                                    }
                                } else {
                                    // marked as downloaded: mark as cached if the file exists, otherwise reset
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (mounted &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String filePath = activity.audioCacheService.getCachedFilePath(uri);
                                            File file = new File(filePath);

                                            fileExists = file.exists();
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setCacheFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        retval = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return retval;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; the list is redrawn only when something
            // changed and the activity still has its list.
            Boolean retval = (Boolean) result;

            if (!isCancelled() && retval &&
                (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Context menu group ids. The three sound groups also serve as permission request codes, so
     * they must stay distinct from 50, the write-settings activity request code.
     */
    private static final int MENU_GROUP_SOUND_RINGTONE = 1;
    private static final int MENU_GROUP_SOUND_NOTIFICATION = 2;
    private static final int MENU_GROUP_SOUND_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Each entry's item id is the track index, which is how onContextItemSelected finds the track
     * again. An invalid index adds no entries, a null item still gets a header but no track info
     * entry, and the ringtone entry also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SOUND_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_SOUND_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_SOUND_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Connects the activity to the playback service and reconciles playlists: a non-empty service
     * playlist that isSame this one replaces the activity's copy, so both share one object. An
     * empty or absent one receives the activity's playlist. A different non-empty one is left
     * playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if get() yields null, audioService
            // stays null and the checks below skip the work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service is doing right now.
            updatePlaybackUi();

            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean found = playlist.isSame(servicePlaylist);
                    if (found) {
                        // Adopting the service's instance keeps the list's playing and selection
                        // marks in step with the service.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // An autoplay index from the launching intent takes priority over playFromStart;
                // both are reset so the automatic start happens once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrackAt(0);
                    playFromStart = false;
                }
            }

            // Indicators are refreshed last, once the service is known, because the mode getters
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and bindPending,
            // set when the bind was made, still lets onStop unbind.
            serviceBound = false;
        }
    };

    /**
     * Makes the cache service use the shared "audio_cache.dat" file. When no cache map is loaded
     * it switches straight away. When another named cache is active, that cache is registered and
     * saved before switching, so its entries are kept.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = audioCacheService;

            final String cacheName = "audio_cache.dat";
            if ((cacheName != null) && (cacheName.length() > 0)) {
                if (service.cacheMap == null) {
                    service.switchCache(cacheName, false);
                } else {
                    if (!cacheName.equals(service.currentCacheName)) {
                        if ((service.currentCacheName == null) || (service.currentCacheName.length() <= 0)) {
                            service.switchCache(cacheName, true);
                        } else {
                            AudioCacheService.registerCache(service.currentCacheName, service.cacheMap);
                            service.saveToCache(service.currentCacheName);
                            service.switchCache(cacheName, false);
                        }
                    }
                }
            }

            // The activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE
            // set, unless the service recorded it as not found or it is already the current cache.
            final String activityCacheName = "Audio149656_cache.dat";
            if ((activityCacheName != null) && (activityCacheName.length() > 0)) {
                boolean wasNotFound = AudioCacheService.wasNotFound(service, activityCacheName);
                if (!wasNotFound) {
                    if (!activityCacheName.equals(service.currentCacheName)) {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev628657.app615407.extra.FILENAME", activityCacheName);
                        intent.putExtra("com.mivorio.dev628657.app615407.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }

            // A new sync task runs on every cache connection; its reference is kept so onStop can
            // cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio149656.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound stays set: the bind stands until onStop unbinds it.
            pendingCacheLoad = null;
        }
    };

    /**
     * bindPending is set the moment bindService is called, which stops onStart and playTrackAt
     * from binding a second time before onServiceConnected arrives.
     */
    boolean serviceBound = false;
    private boolean bindPending = false;

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. The service connection or
     * refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls, then either restores state or starts fresh, and then obtains a
     * playlist: from the playlist manager when expandable, or from the resource arrays otherwise.
     * Theme colours are applied last, once all control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149656_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID leaves the inflated layout's own root id in place instead of giving it the
            // stub's id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Declares that the list's size does not depend on its contents, so adapter changes do not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameIndex == -1) {
            defaultNameIndex = DefaultNameProvider.getDefaultIndex(this);
        }

        boolean hasTrackInfoState;
        // Keys read here must match those written in onSaveInstanceState. A saved pendingItem
        // means a lookup was running, which counts as track info state just like an open dialog.
        if (savedInstanceState != null) {
            hasTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                hasTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once so the controls do not flash the no-track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoState = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // When the manager is idle, an expandable playlist is loaded from storage if at most
        // 86400000 ms (24 hours) old; the age is 0 when a track info dialog is being restored. The
        // outcome arrives in PlaylistManagerReceiver.
        if (!Audio149656_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylistFromStorage((!showingTrackInfo && !hasTrackInfoState) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built right here from four parallel resource arrays
                // that must all exist and have equal length. Otherwise items stay null; for
                // example, three files with two titles give a playlist without items that is still
                // marked FINISHED with a timestamp.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.path = "Audio149656/playlist_0";
                playlistBuilder.state = Playlist.Builder.State.STARTED;

                Resources resources = getResources();
                final String[] fileUrls = resources.getStringArray(R.array.Audio149656_track_files);
                final String[] trackTitles = resources.getStringArray(R.array.Audio149656_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio149656_track_descriptions);
                final String[] trackTypeNames = resources.getStringArray(R.array.Audio149656_track_types);

                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.Builder.State.STARTED;

                // a cancelled build leaves the timestamp and state untouched
                fill:
                {
                    if ((fileUrls != null) && (trackTitles != null) && (descriptions != null) && (trackTypeNames != null) &&
                        (fileUrls.length == trackTitles.length) && (fileUrls.length == descriptions.length) &&
                        (fileUrls.length == trackTypeNames.length)) {
                        playlistBuilder.items = new ArrayList<AudioItem>(fileUrls.length);

                        for (int index = 0, count = (fileUrls.length); index < count; ++index) {
                            if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
                                break fill;
                            }

                            String fileUrl = fileUrls[index];

                            // valueOf throws for any name that is not an AudioItem.Type constant,
                            // so the types array must hold exact constant names.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypeNames[index]);

                            AudioItem.Builder builder = new AudioItem.Builder();

                            builder.uri = fileUrl;
                            builder.title = trackTitles[index];
                            builder.description = descriptions[index];
                            builder.type = type;

                            AudioItem item = builder.build();

                            playlistBuilder.items.add(item);
                        }
                    }

                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.Builder.State.FINISHED;
                }

                playlistBuilder.type = Playlist.Type.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle
                // and repeat choice; the id is the activity's class name.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start recomputes the flags, and a running expansion restarts
            // the spinner so the toolbar matches.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio149656_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The 0xffffffff argument makes applyToolbarTheme take colours from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background alone; the text colour is applied in
        // either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Marks the track current, fetches it from the adapter and, when the service is known, gives
     * the service this playlist with the resume position reset before sending the play intent with
     * the index. Without the service or the item nothing starts.
     */
    void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev628657.app615407.extra.TRACK_INDEX", itemIndex);

            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text for the new track.
            trackTitleView = null;

            // A disconnected service is bound again with the same intent, and the connection
            // callback then refreshes the controls; otherwise the controls refresh now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Dispatches the control buttons. Play sends the current index, or 0 with no playlist. Pause
     * and stop go through service intents. Prev and next only move the local selection when the
     * service plays another list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev628657.app615407.extra.TRACK_INDEX", ((playlist != null) ?
                                                                     playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev628657.app615407.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Routed to the service only when it plays this list; otherwise only the list's
                // highlighted selection moves and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent previous = new Intent(audioService.getPreviousAction(),
                                                 null, this, audioService.getClass());
                    startService(previous);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio149656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(),
                                             null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio149656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index is the adapter's no-position value and is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label; when
     * playback stops it simply does not reschedule. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeStr;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        currentTimeStr = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);

                        currentTimeStr = "0:00";
                    }

                    setCurrentTime(currentTimeStr);

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the update on the UI thread and ties
                        // it to the view that is shown.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper, the
     * UI thread; the info dialog code posts through it.
     */
    private final Handler handler = new Handler();

    /**
     * Stops blinking and forces the time label visible, so a blink cycle cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps repeated Paused notifications from scheduling the repeater more than
     * once.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.repeater, blinkTimer.intervalMs);
                blinkTimer.running = true;
            }
        }
    }

    private boolean blinkState = false;

    /**
     * Each tick flips the current-time label between visible and invisible, which makes a paused
     * position blink.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(((blinkState) ? (View.VISIBLE) : (View.INVISIBLE)));
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Only SHUFFLE uses the active tint; SEQUENTIAL and any other value reset the icon and use the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the single-repeat icon, ALL_TRACKS keeps the normal icon in the active
     * tint, and OFF or any other value shows the normal icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists it, then
     * toasts when a message is given; menu choices pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userNotification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shufflePendingItems = true;

                // reuse this playlist's shuffle order when the item counts match
                if ((playlist != null) &&
                    (playlist.shuffleOrder != null) &&
                    ((servicePlaylist.items == null) ||
                     (servicePlaylist.items.size() == 0) ||
                     (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shufflePendingItems = false;
                }

                if (shufflePendingItems) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((userNotification != null) && (userNotification.length() > 0)) {
            showToast(userNotification);
        }
    }

    /**
     * The service is told first, then the activity's playlist, the indicator and the stored
     * preference, so every later getRepeatMode call returns this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userNotification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((userNotification != null) && (userNotification.length() > 0)) {
            showToast(userNotification);
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than in the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.SAVE",
                                   null, Audio149656.this, Audio149656_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", "Audio149656_playlist.json");

        Audio149656_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stages a playlist with no items that carries path, type, modes and id, and passes the four
     * array resource ids so the manager builds the items and saves them afterwards.
     * PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio149656_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio149656/playlist_0";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.id = getClass().getName();

        Audio149656_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149656_track_files);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149656_track_titles);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149656_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149656_track_types);

        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", "Audio149656_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * With no menu item yet, progressWhenReady remembers the request so onCreateOptionsMenu can
     * start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean delayProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            delayProgress = false;
        }

        this.progressWhenReady = delayProgress;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the scroll.
     * A pending autoplay or start-from-beginning plays only when the service is stopped, or paused
     * on a different playlist, so active playback is never interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSame(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayTrack);
                    }

                    // The autoplay index is consumed even when nothing was started, so a later
                    // refresh will not start it unexpectedly.
                    autoPlayTrack = -1;
                } else if (playFromStart) {
                    boolean same = playlist.isSame(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }

                } else {
                    return;
                }

                playFromStart = false;
            }
        }
    }

    /**
     * The seek bar is looked up again on every call. When this playlist is playing, the controls
     * show the service's track, times and buttons. Otherwise everything resets to the no-track
     * state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    String currentTimeStr;
                    String totalTimeStr;

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if its view is not cached, no text was shown yet,
                    // or the no-track text is showing; this keeps an error or status message from
                    // being overwritten.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        currentTimeStr = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);

                        currentTimeStr = "0:00";
                    }

                    setCurrentTime(currentTimeStr);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.format(duration);
                    } else {
                        totalTimeStr = "0:00";
                    }

                    setTotalTime(totalTimeStr);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll; progressUpdater keeps itself going while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist plays; the time label
                        // follows the thumb in either case.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON when it is no older than maxAgeMs.
     * PLAYLIST_LOADED installs the result, and PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    private void loadPlaylistFromStorage(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.action.LOAD",
                                   null, this, Audio149656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.FILENAME", "Audio149656_playlist.json");

        intent.putExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    // Hands the playlist to the service, keeping the service's current track selected where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                Playlist current = playlist;
                boolean matches = true;

                // The field-by-field comparison treats an activity playlist equal to the service's
                // as the same, so the service's selection needs no search; the same object matches
                // trivially.
                if (current != servicePlaylist) {
                    if (current != null) {
                        matches = ObjectUtil.areEqual(servicePlaylist.name, current.name)
                                && ObjectUtil.areEqual(servicePlaylist.id, current.id)
                                && ObjectUtil.areEqual(servicePlaylist.type, current.type)
                                && ObjectUtil.areEqual(servicePlaylist.assetFolder, current.assetFolder)
                                && ObjectUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtil.areEqual(servicePlaylist.timestamp, current.timestamp)
                                && ObjectUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtil.areEqual(servicePlaylist.version, current.version)
                                && ObjectUtil.areEqual(servicePlaylist.items, current.items)
                                && ObjectUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        matches = false;
                    }
                }

                if (!matches) {
                    // If the service plays a different playlist, it is left alone and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is reused while it still points at the item playing.
                    // Otherwise the item is searched in the new list, first by equals, then by uri
                    // ignoring case. For example, an item playing at index 4 that moved to 5 in
                    // the new list becomes current index 5.
                    if ((currentIndex == -1) ||
                        !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int index = 0, count = newPlaylist.items.size(); index < count; index++) {
                                    if (currentItem.equals(newPlaylist.items.get(index))) {
                                        currentIndex = index;
                                        break;
                                    }
                                }
                            }

                            if (currentIndex == -1) {
                                String uri = currentItem.uri;

                                if ((newPlaylist.items != null) && (uri != null)) {
                                    for (int index = 0, count = newPlaylist.items.size(); index < count; index++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            currentIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied, so the list shows the correct playing or paused
                // marks for the current item.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, which simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded against doing it
     * twice. The final UI refresh shows the no-track state until the service connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev628657.app615407.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app615407.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value counts as bound, so a bind that succeeded is still unbound in
            // onStop even if it never connects.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev628657.app615407.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628657.app615407.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628657.app615407.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628657.app615407.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev628657.app615407.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev628657.app615407.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev628657.app615407.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED expands again, and SAVED reloads the file when at most 24 hours old.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerLoader.reset();

            PlaylistStatus status = Audio149656_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromStorage(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is written here so it survives even when the activity is destroyed
        // without reaching onStop.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, then cancels the sync and unbinds
     * both services. Nulling audioCacheService makes later download actions fall back to intents.
     * Receivers are unregistered, cached views dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio149656_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or one whose service disconnected, stands until it is unbound.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup stops its callback from touching dialogs of an activity that is
        // going away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev628657.app615407.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628657.app615407.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs loaded or expanded playlists into the
     * activity, the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = true;
                // Worked out before the playlist is replaced: same is true only when the service
                // is bound and plays nothing or the old playlist. Because a null service makes it
                // false, the setPlaylist calls under same rely on audioService being non-null.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio149656_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    // The loaded playlist takes the stored modes, so the user's choice overrides
                    // what was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again so the file holds the playlist with the current modes.
                    savePlaylist();

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing suitable on disk, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = true;

                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio149656_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save here, because the expand request already asked the manager to save
                    // after expanding.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628657.app615407.Audio149656.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStatus = intent.getStringExtra("com.mivorio.dev628657.app615407.PlaylistManager.extra.STATUS");

                if (errStatus != null) {
                    // The status extra must hold a PlaylistStatus constant name; valueOf throws
                    // otherwise. Only ERROR_EXPANDING needs handling, because it leaves the
                    // spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback service broadcasts into control updates, but only while the service plays
     * this playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628657.app615407.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev628657.app615407.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState; valueOf throws for anything else.
                    // Preparing and Playing show the pause button, Paused shows play and blinks
                    // the time, and Stopped resets the time and clears the title.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        case Playing:
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);

                            stopTimeBlink();

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            startTimeBlink();

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            stopTimeBlink();

                            // The title is blanked unless the no-track text is already showing,
                            // which keeps that text in place.
                            if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change so each row's playing mark
                    // matches the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628657.app615407.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need a cached seek bar; before updatePlaybackUi has found
                    // one, they are dropped.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628657.app615407.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev628657.app615407.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.NOW_PLAYING_TEXT");
                    // Empty text means no track. While stopped, any non-empty text is replaced
                    // with a blank title unless the no-track text is showing. For example, a late
                    // "Song A" after Stopped gives an empty title.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev628657.app615407.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628657.app615407.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.ERROR_MESSAGE");

                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen: if now allowed, the remembered sound request
     * continues; if not, it is dropped. Every code also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Codes 1 to 3 come from setSoundWithPermission. A grant finishes setting the remembered item,
     * a denial does nothing, and the pending fields are cleared for every code, including those
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SOUND_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_SOUND_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_SOUND_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and then only re-prepared, until removeDialog
     * discards them. The info dialog keeps its inflated view in trackInfoView for onPrepareDialog.
     * The progress dialog's cancel stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio149656.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(Audio149656.this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled and its dialog removed; with no task
                        // the cancel just dismisses.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Called before every showDialog. For track info it fills the views from the stored fields.
     * For progress it starts the info lookup for pendingItem, so showing the progress dialog is
     * what begins the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; each section's heading, rule and text
                // are shown only when its text is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is applied after layout through post, because
                                // scrolling before the text is laid out would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_PROGRESS:
                // A live stream's page is fetched with HtmlLoadTask unless its uri equals
                // lastBadHtml; then the dialog opens with empty info instead. Other items use
                // AssetInfoTask for bundled assets or StreamInfoTask otherwise.
                final AudioItem currentItem = pendingItem;

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(currentItem.uri)) {
                            pendingItem = currentItem;

                            Callback streamCallback = new Callback() {
                                @Override
                                public void run() {
                                    ShoutcastInfo info = null;

                                    if ((trackInfoTask != null) && (!trackInfoTask.isCancelled())) {
                                        info = (ShoutcastInfo) trackInfoTask.getResult();
                                    }

                                    trackInfoTask = null;

                                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                                        showTrackInfo(currentItem, info);
                                    } else {
                                        // Only live streams are remembered as bad, so asking again
                                        // for the same stream skips the fetch.
                                        lastBadHtml = currentItem.uri;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            HtmlLoadTask task = new HtmlLoadTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                            // Returning here skips the null-item branch below; the progress dialog
                            // stays until the callback removes it.
                            return;
                        }

                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = currentItem;

                    Callback infoCallback = new Callback() {
                        @Override
                        public void run() {
                            ShoutcastInfo info = null;
                            if ((trackInfoTask != null) && (!trackInfoTask.isCancelled())) {
                                info = (ShoutcastInfo) trackInfoTask.getResult();
                            }

                            trackInfoTask = null;
                            if ((info != null) && (info != ShoutcastInfo.empty())) {
                                showTrackInfo(currentItem, info);
                            } else {
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        trackInfoTask = task;

                        try {
                            String url = currentItem.uri;
                            // A non-empty asset folder is prefixed: folder "audio" with uri
                            // "a.mp3" opens "audio/a.mp3".
                            String assetFolder = playlist.assetFolder;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                url = assetFolder + "/" + url;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(infoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                    }
                } else {
                    // With no pending item, for example a progress dialog restored after its
                    // lookup ended, the dialog is simply closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * The keys written here are the ones onCreate reads back. The scroll offset is stored only
     * while the info dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu entry for the current mode: SHUFFLE and unknown values select shuffle on,
     * while OFF and unknown values select repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId;

                switch (mode) {
                    case SEQUENTIAL:
                        checkedId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        checkedId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;

                switch (mode) {
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio149656_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing stays permanently in the toolbar when enabled; otherwise the item is removed
        // from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle choices leave handled false, so super also sees them; repeat choices count as
        // handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio149656.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                                             null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            // Text comes from the service's now-playing text when it has a track, with a shareable
            // uri appended. Otherwise it comes from the playlist's current item, and if still
            // empty it falls back to the default name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                        (!trackName.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    nowPlayingText = buildNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, DefaultNameProvider.getName(this, defaultNameIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, because the expansion replaces the playlist
                // and the list is rebuilt.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index set in onItemContextMenu, and -1 goes to super. Handled
     * groups return true, while unknown groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int itemIndex = itemId;

            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(itemIndex);
                        if (media != null) {
                            // Setting pendingItem before showDialog matters, because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = media;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;

                case MENU_GROUP_SOUND_RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings permission is needed first; storage permission is
                        // then checked inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_SOUND_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SOUND_RINGTONE, itemIndex);
                        }
                    }

                    break;

                case MENU_GROUP_SOUND_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_SOUND_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SOUND_NOTIFICATION, itemIndex);
                        }
                    }

                    break;

                case MENU_GROUP_SOUND_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_GROUP_SOUND_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SOUND_ALARM, itemIndex);
                        }
                    }

                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);

                            if (currentItem != null) {
                                String nowPlayingText = buildNowPlayingText(currentItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, DefaultNameProvider.getName(this, defaultNameIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio149656.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio149656.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // streams and live shows are never downloaded
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Android treats PendingIntents that differ only in extras as one
                            // unless their request codes differ, which is why each gets a code
                            // from IdGenerator.next().
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;

                            Intent i = new Intent("com.mivorio.dev628657.app615407.audio.action.PLAY",
                                                  null, this, AudioService.class);

                            i.putExtra("com.mivorio.dev628657.app615407.extra.TRACK_INDEX", itemIndex);
                            i.putExtra("com.mivorio.dev628657.app615407.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                i.putExtra("com.mivorio.dev628657.app615407.extra.PLAYLIST_ID", playlist.id);
                            }

                            i.putExtra("com.mivorio.dev628657.app615407.extra.PLAYLIST_MANAGER_PREFIX", Audio149656_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                i.putExtra("com.mivorio.dev628657.app615407.extra.TITLE", title);
                            }

                            // The play intent carries a second PendingIntent that reloads this
                            // playlist's saved file, so the service can rebuild the list when it
                            // starts playing after the download.
                            Intent playlistLoadIntent = Audio149656_PlaylistManager.createLoadIntent(this, "Audio149656_playlist.json");

                            i.putExtra("com.mivorio.dev628657.app615407.extra.PLAYLIST_LOAD_INTENT",
                                       PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                            if (pi != null) {
                                // A bound cache service takes the download call directly;
                                // otherwise the same request goes by intent with the play
                                // PendingIntent as an extra.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev628657.app615407.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY_INTENT", pi);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // streams and live shows are never downloaded
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through an
                            // intent with autoplay off.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev628657.app615407.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev628657.app615407.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 13: { // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            AudioCacheService service = audioCacheService;
                            String uri = audioItem.uri;

                            if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                                CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);

                                // Only queued or running downloads are cancelled; the request
                                // carries the uri, a timestamp and the active cache file name.
                                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                    Intent cancel = new Intent("com.mivorio.dev628657.app615407.FileDownloader.action.CANCEL",
                                                               null, service.getApplicationContext(), FileDownloader.class);
                                    cancel.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", uri);
                                    cancel.putExtra("com.mivorio.dev628657.app615407.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancel.putExtra("com.mivorio.dev628657.app615407.extra.AUDIO_CACHE_FILENAME", service.currentCacheName);

                                    service.startService(cancel);
                                }
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15:
                    playTrackAt(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null) {
                        // Acts only when this row is the service's current item on this playlist;
                        // other rows ignore pause and stop.
                        if ((playlist != null) &&
                            (playlist.isSame(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemIndex))) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);

                            Intent pause = new Intent(audioService.getPauseAction(),
                                                      null, Audio149656.this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        if ((playlist != null) &&
                            (playlist.isSame(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemIndex))) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);

                            Intent stop = new Intent(audioService.getStopAction(),
                                                     null, Audio149656.this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;

                case 18: // reset position
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;

                        // For the playing item, the service seeks to 0 and the saved progress is
                        // cleared; for other items only the saved progress is cleared, which needs
                        // the cache service. The list is redrawn when either happened.
                        if ((playlist.isSame(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemIndex))) {
                            audioService.resumePosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);

                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the delete request goes by intent
                            // instead.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev628657.app615407.AudioCache.action.DELETE",
                                                           null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Feature switches read by onItemContextMenu and onContextItemSelected; with the sound
     * switches false, those entries are never added and their selections are ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar keeps its share item.
     */
    private boolean shareMenuEnabled = true;
}
