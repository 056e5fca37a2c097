/*
 * Stand-in for the modified ExoPlayer r1 audio renderer (see ExoPlayer.java). Once its source is
 * read it hands the sample rate to the equalizer (PEQ) and gives its listener an audio session
 * id; it keeps the volume that message 1 sets. It writes no audio.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

        void onAudioSessionIdReady(int audioSessionId);
    }

    private static final AtomicInteger lastAudioSessionId = new AtomicInteger();

    final ExtractorSampleSource source;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    void onSourceReady() {
        PEQ.setSamplingRate(source.getSampleRate());
        final int audioSessionId = lastAudioSessionId.incrementAndGet();
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onAudioSessionIdReady(audioSessionId);
            }
        });
    }

    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) volume = (Float) message;
    }
}
