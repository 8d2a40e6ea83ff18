/*
 * Checks that AudioFocusHelper registers itself with AudioManager as the focus-change listener and
 * turns each focus change into a FocusListener call. A second test checks that requests which are
 * denied or null report false, and that a helper with no listener drops changes.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void eachFocusChangeReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        final StringBuilder calls = new StringBuilder();
        AudioFocusHelper helper = new AudioFocusHelper(context, new FocusListener() {
            @Override
            public void onFocusGained() {
                calls.append("gained ");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                calls.append(canDuck ? "duck " : "lost ");
            }
        });
        // Requesting focus must make the helper itself the listener the shadow AudioManager
        // recorded.
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener registered =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;
        assertSame(helper, registered);

        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Five changes give four calls: the duckable loss maps to duck, gain to gained, both plain
        // losses to lost, and the transient gain produces nothing.
        assertEquals("duck gained lost lost ", calls.toString());
    }

    @Test
    public void deniedOrMissingRequestsReportFalse() {
        Context context = RuntimeEnvironment.getApplication();
        AudioFocusHelper helper = new AudioFocusHelper(context, null);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Makes the next focus request fail, so requestFocus must pass the denial on as false.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // A null request or a null abandon argument reports false.
        assertFalse(helper.requestFocus((android.media.AudioFocusRequest) null));
        assertFalse(helper.abandonFocus(null));
        // Without a listener a focus change is dropped.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }
}
