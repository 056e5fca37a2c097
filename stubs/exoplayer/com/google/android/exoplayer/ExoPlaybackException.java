/*
 * Stand-in for ExoPlayer r1's playback error (see ExoPlayer.java): the cause of a failed
 * playback.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
