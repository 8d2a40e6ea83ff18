/*
 * Bridges AudioManager audio focus to a FocusListener. The stream-based overloads register this
 * object as the music-stream focus listener, while the AudioFocusRequest overloads pass on a
 * request built by the caller. Focus changes that arrive here are reduced to gained, duckable loss
 * or full loss before they reach the listener.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusHelper
implements AudioManager.OnAudioFocusChangeListener
{

    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener focusListener)
    {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        listener = focusListener;
    }

    /**
     * durationHint is the focus duration hint; the result is true only when focus is granted at once.
     */
    public final boolean requestFocus(int durationHint)
    {
        // Only an immediate grant returns true; a failed request returns false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, durationHint));
    }

    public final boolean abandonFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Unlike the stream-based overload, a delayed grant counts as success here; a null request
     * returns false without calling AudioManager.
     */
    public final boolean requestFocus(AudioFocusRequest focusRequest)
    {
        boolean granted = false;
        if (focusRequest != null)
        {
            int result = audioManager.requestAudioFocus(focusRequest);
            granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return granted;
    }

    public final boolean abandonFocus(AudioFocusRequest focusRequest) {
        return focusRequest != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    public final void onAudioFocusChange(int focusChange)
    {
        if (listener == null) return;

        // Any other change code is ignored, and a null listener drops every change.
        switch (focusChange) {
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
