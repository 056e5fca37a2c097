/*
 * Stand-in for ExoPlayer r1's extracting source (see ExoPlayer.java). It reads the whole source,
 * a file path or an http URL, and walks its MPEG audio Layer III frame headers to learn the sample
 * rate and the duration. Load errors go to its listener on the event handler's thread.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExtractorSampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private static final int[] BITRATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    private final Uri uri;
    private final String userAgent;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int sourceId;
    private int sampleRate;
    private long durationUs;

    public ExtractorSampleSource(Uri uri, String userAgent, Handler eventHandler, EventListener eventListener, int sourceId) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.sourceId = sourceId;
    }

    /** Reads the source to its end; blocks, so the player calls it on its loader thread. */
    public void load() throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // Only 200 passes here, unlike ExoPlayer's HTTP data source, which accepts any 2xx
            // code and reports others with an IOException subclass that carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(uri.getPath());
        }
        try {
            // This stub accepts only MPEG audio Layer III and reads the whole stream before the
            // duration is known, unlike ExoPlayer's extracting source, which chooses among several
            // extractors and loads the media in chunks while playback goes on.
            readFrames(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }

    private void readFrames(InputStream in) throws IOException {
        long samples = 0;
        int header = 0, headerBytes = 0, b;
        while ((b = in.read()) != -1) {
            header = (header << 8) | b;
            if (++headerBytes < 4) continue;
            int version = (header >>> 19) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            int layer = (header >>> 17) & 3; // 1: Layer III
            int bitrateIndex = (header >>> 12) & 15, rateIndex = (header >>> 10) & 3;
            if ((header & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                continue; // not a frame header: slide on by one byte
            }
            int rate = SAMPLE_RATES_MPEG1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = 1000 * (version == 3 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex];
            int samplesPerFrame = version == 3 ? 1152 : 576;
            int frameLength = samplesPerFrame / 8 * bitrate / rate + ((header >>> 9) & 1);
            if (!skipFully(in, frameLength - 4)) break; // a cut-off last frame
            samples += samplesPerFrame;
            sampleRate = rate;
            headerBytes = 0;
        }
        if (samples == 0) throw new IOException("no MPEG audio frames in " + uri);
        durationUs = samples * 1000000L / sampleRate;
    }

    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) return false;
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void notifyLoadError(final IOException e) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadError(sourceId, e);
            }
        });
    }
}
