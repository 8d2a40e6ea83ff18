/*
 * Runs each request on IntentService's worker thread, one intent at a time, so file copies and
 * network reads never block the caller. onHandleIntent reads the item, its asset folder and the
 * sound type from extras, and setSound does the work: it picks the public folder by type, copies
 * the audio there, registers the copy in MediaStore with matching flags, and makes the new content
 * URI the default. The outcome reaches only receivers in this process, through
 * LocalBroadcastManager.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the default ringtone, notification sound or alarm sound: copies it to the
 * public Ringtones, Notifications or Alarms folder, adds it to MediaStore and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev628657.app615407.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev628657.app615407.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.mivorio.dev628657.app615407.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and changes only when setSound reports success, so every path sends
        // exactly one broadcast.
        String action = "com.mivorio.dev628657.app615407.SetRingtoneService.ERROR";
        try {
            if ((item != null) && (item.uri != null) && setSound(item, folder, type)) {
                action = "com.mivorio.dev628657.app615407.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures are caught so the client still hears ERROR rather than
            // receiving no broadcast at all.
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm uses the Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder is used as it is; a missing one is created, and false is returned if
        // that fails.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }

        // Asset tracks live under the playlist's asset folder; anything else is read from its URL.
        String uri = item.uri;
        InputStream in;
        // For an asset, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
        // opens the uri alone.
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + uri) : uri);
        } else {
            in = new URL(uri).openStream();
        }

        File file = new File(dir, Uri.parse(uri).getLastPathSegment());
        // The nested finally blocks close the output and then the input, even when the copy fails
        // part-way.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name, e.g. "song.mp3".
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of these three flags is true for the three known types; any other type sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set earlier is replaced rather than listed twice.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // A failed insert returns false, which onHandleIntent turns into ERROR.
        if (soundUri == null) {
            return false;
        }

        // The default is set to the content URI returned by the insert, not to the file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
