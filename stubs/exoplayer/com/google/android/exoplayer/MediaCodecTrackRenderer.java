/*
 * Stand-in for ExoPlayer r1's decoding renderer (see ExoPlayer.java): the listener and the error
 * type that PlayerService names. The stand-in decodes nothing, so it never reports them.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }
}
