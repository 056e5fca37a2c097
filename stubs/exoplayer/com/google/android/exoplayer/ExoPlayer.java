/*
 * Stand-in for the media engine ExoPlayer r1 (the modified build that PlayerService is written
 * against; no registry serves it). Only the members the project calls. It opens the source,
 * learns the duration from the MP3 frame headers, reports PREPARING, BUFFERING, READY and ENDED
 * and errors to its listeners on the thread that created it, and advances the position with the
 * clock while playWhenReady is set. It decodes and plays no audio.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /** The buffer sizes mean nothing here: the stand-in buffers nothing. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaCodecAudioTrackRenderer renderer;
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = -1;
    /** Position when the clock last started or stopped, and the clock time of that moment. */
    private long positionMs = 0, positionClockMs = 0;

    private final Runnable endOfTrack = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Opens the renderer's source on a loader thread; the states follow on this player's thread. */
    public void prepare(final MediaCodecAudioTrackRenderer renderer) {
        this.renderer = renderer;
        durationMs = -1;
        positionMs = 0;
        setState(STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    renderer.source.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ExoPlayer.this.renderer != renderer) return; // stopped meanwhile
                            durationMs = renderer.source.getDurationUs() / 1000;
                            renderer.onSourceReady();
                            setState(STATE_BUFFERING);
                            positionClockMs = SystemClock.elapsedRealtime();
                            setState(STATE_READY);
                            scheduleEndOfTrack();
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ExoPlayer.this.renderer != renderer) return;
                            renderer.source.notifyLoadError(e);
                            ExoPlayer.this.renderer = null;
                            setState(STATE_IDLE);
                            for (Listener listener : listeners) listener.onPlayerError(new ExoPlaybackException(e));
                        }
                    });
                }
            }
        }, "ExoPlayer loader").start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        scheduleEndOfTrack();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(ExoPlayer.this.playWhenReady, state);
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs < 0 ? positionMs : Math.min(durationMs, positionMs));
        positionClockMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && this.positionMs < durationMs) setState(STATE_READY);
        scheduleEndOfTrack();
    }

    public void stop() {
        renderer = null;
        handler.removeCallbacks(endOfTrack);
        positionMs = 0;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    /** Delivers a message to the renderer, such as 1 for the volume. */
    public void sendMessage(MediaCodecAudioTrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    /** The duration in ms, or -1 until the source is read. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (!playWhenReady || state != STATE_READY) return positionMs;
        return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionClockMs);
    }

    private void scheduleEndOfTrack() {
        handler.removeCallbacks(endOfTrack);
        if (playWhenReady && state == STATE_READY) {
            handler.postDelayed(endOfTrack, Math.max(0, durationMs - positionMs));
        }
    }

    private void setState(final int state) {
        this.state = state;
        final boolean playWhenReady = this.playWhenReady;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
