package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Turns AudioManager focus changes into FocusListener calls; both request styles report success as
 * a boolean.
 */
public final class AudioFocusHelper
implements android.media.AudioManager.OnAudioFocusChangeListener
{

    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener focuslistener)
    {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        listener = focuslistener;
    }

    /**
     * i is the focus duration hint; the result is true only when focus is granted at once.
     */
    public final boolean requestFocus(int i)
    {
        return (1 == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, i));
    }

    public final boolean abandonFocus()
    {
        return 1 == audioManager.abandonAudioFocus(this);
    }

    public final boolean requestFocus(AudioFocusRequest audiofocusrequest)
    {
        boolean flag = false;
        // A null request returns false. A delayed grant also counts as success, even though focus
        // is not held yet.
        if (audiofocusrequest != null)
        {
            int i = audioManager.requestAudioFocus(audiofocusrequest);
            flag = i == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || i == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return flag;
    }

    public final boolean abandonFocus(AudioFocusRequest audiofocusrequest) {
        return audiofocusrequest != null && 1 == audioManager.abandonAudioFocusRequest(audiofocusrequest);
    }

    @Override
    public final void onAudioFocusChange(int i)
    {
        if (listener == null) return;

        // Codes not listed here, such as transient gains, are ignored. A ducking loss passes true;
        // transient and permanent losses both pass false.
        switch (i) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onFocusLost(false);
                break;
        }
    }
}
