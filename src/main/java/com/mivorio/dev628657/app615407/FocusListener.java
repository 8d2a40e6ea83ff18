package com.mivorio.dev628657.app615407;

/**
 * Receives the focus changes as mapped by AudioFocusHelper.
 */
public interface FocusListener
{
    /**
     * Called when audio focus is gained.
     */
    void onFocusGained();

    /**
     * Called when audio focus is lost.
     * @param canDuck <code>true</code> when the loss is transient and playback
     * may continue at a lowered volume.
     */
    void onFocusLost(boolean canDuck);
}
