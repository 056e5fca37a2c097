package com.galtatec.android;

/**
 * Callback interface for objects interested in music focus events. For more information
 * about what the different types of focus mean and how the different events are generated,
 * consult the documentation for Android's AudioManager class.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();
    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
