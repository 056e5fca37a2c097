/*
 * Stand-in for ExoPlayer r1's audio output (see ExoPlayer.java): the two error types that
 * PlayerService names. The stand-in writes no audio, so it never reports them.
 */
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
