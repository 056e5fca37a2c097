package com.galtatec.android;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Builds the audio renderer for one song, a cached file or the song's URL, with the service as
 * the listener of its source and renderer, and hands it to PlayerService.onRenderers. The
 * renderer reports on the service's main handler, so the context is not needed for it.
 */
public class ExtractorRendererBuilder {

    private final String userAgent;
    private final Uri uri;
    private boolean canceled = false;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.userAgent = userAgent;
        this.uri = uri;
    }

    public void buildRenderers(PlayerService player) {
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, userAgent, player.getMainHandler(), player, 0);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, player.getMainHandler(), player);
        // a build that was cancelled hands nothing on
        if (!canceled) {
            player.onRenderers(audioRenderer, null);
        }
    }

    public void cancel() {
        canceled = true;
    }
}
