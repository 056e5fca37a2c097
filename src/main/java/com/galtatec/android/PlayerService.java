/*
 * Runs background playback of a playlist as an Android service. Clients drive it through the
 * binder mBinder, and media buttons and the media session callback route into the same binder,
 * while ExoPlayer callbacks report player state back. play picks a track, preparePlayer builds
 * renderers asynchronously, and onRenderers starts the player. onPlayerStateChanged then calls
 * setForeground, which posts the notification, updates the media session and broadcasts
 * PLAYBACK_STATE intents; cancelForeground undoes all of this. Shared state is currentPosition,
 * preparing, duration, the rendererBuildingState machine and the playlist that reloadPlaylistFile
 * replaces from files in app storage, and a thread started in onCreate records sustained playback
 * in history until releasePlayer clears the player.
 */
package com.galtatec.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.PEQ;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The service is its own listener for ExoPlayer, the extractor source and the audio renderer,
 * receives audio focus changes as a MusicFocusable, and is the Runnable run by the history thread
 * started in onCreate.
 */
public class PlayerService extends Service
        implements MusicFocusable, HelperContext, ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, Runnable {

    protected Helper helper;
    /**
     * Acquired by setForeground and released in cancelForeground; onCreate makes it
     * non-reference-counted, so one release undoes any number of acquires.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * Track most recently handed to play; buildNotification and the history thread both read it,
     * so they depend on play having run first.
     */
    protected MP3ListItem currentMP3;

    private HeadsetPlugEventReceiver headsetPlugEventReceiver;
    private Handler mainHandler;
    private MediaCodecAudioTrackRenderer audioTrackRenderer;
    protected ConnectivityManager connectionManager;
    private boolean shuffle;
    private String userAgent;
    /**
     * onPlayerStateEnded reads 0 as no repeat, 1 as repeating the whole playlist and 2 as
     * repeating the current track; setRepeat persists the value in the session store.
     */
    private int repeatMode;

    /**
     * Changes only when a request or abandon call through mAudioFocusHelper reports success;
     * setForeground requests focus on every state change.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Set when a full focus loss pauses a playing track, so that onGainedAudioFocus resumes it
     * later.
     */
    private boolean shallResumeOnAudioFocus = false;
    /**
     * True while the volume is lowered to 0.5 for a duckable focus loss; the next focus gain
     * restores 1.0 instead of resuming.
     */
    private boolean ducking = false;
    /**
     * Last state passed to setForeground, or STOPPED after cancelForeground. setForeground
     * compares against it to tell "resume" from "play", and the history thread counts time only
     * while it is PLAYING.
     */
    private int currentPlaybackState = PlaybackStateCompat.STATE_STOPPED;

    private Bitmap mDummyAlbumArt;
    private ArrayList<AlbumItem> albums = null;
    private MediaSessionCompat mediaSession = null;
    private ComponentName mMediaButtonReceiverComponent;
    private Bitmap albumArt = null;
    /**
     * Album ID that albumArt was looked up for, so buildNotification decodes art only when the
     * album changes.
     */
    private int lastMP3AlbumID = -1;
    private PlaybackHistory playbackHistory;

    /**
     * Index of the selected item in playlist, or -1 when nothing is selected; pause, resume,
     * isPlaying and the seek-bar query do nothing or report idle at -1.
     */
    protected int currentPosition = -1;
    /**
     * Previous currentPosition, saved by play when it switches items; prev uses it as a one-step
     * history in shuffle mode.
     */
    protected int lastItemPosition = -1;
    /**
     * Length of the current track in milliseconds, read from the player when it reaches READY.
     */
    protected long duration = 0;
    /**
     * True from play of an uncached, streamed track until the player reaches READY. While it is
     * set, seekTo is ignored, the seek-bar position reads 0 and isPlaying reports true.
     */
    protected boolean preparing = false;
    protected boolean isEqualizerEnabled = false;
    protected int equalizerPreset = 0;

    /**
     * Tracks the renderer pipeline. It is BUILDING after preparePlayer starts, BUILT once
     * onRenderers prepares the player, and IDLE at creation or after a player error, which forces
     * play to rebuild even for the same item.
     */
    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    /**
     * Starts at -1, which matches no ExoPlayer state, so the first state callback counts as a
     * change.
     */
    private int exoPlayerState = -1;
    private boolean inForeground = false;
    /**
     * Number of five-second ticks in which the history thread saw the PLAYING state for the
     * current item; play resets it.
     */
    private int currentItemPlayingAliveCount = 0;
    /**
     * Set once the current item has been pushed to playback history, so each play adds it at most
     * once.
     */
    private boolean currentItemHistoryUpdated = false;

    protected int notificationID;
    enum AudioFocus {
        NoFocusNoDuck,  // we don't have audio focus, and can't duck
        NoFocusCanDuck, // we don't have focus, but can play at a low volume ("ducking")
        Focused         // we have full audio focus
    }
    private AudioFocusHelper mAudioFocusHelper;

    private ExtractorRendererBuilder rendererBuilder;
    private ExoPlayer player;

    private Playlist playlist = new Playlist(null, "", true); // empty until a client calls refreshPlaylist

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("DSP");

        playbackHistory = new PlaybackHistory(this);
        helper = new Helper(this);
        helper.debug("[service interface] inside service, starting....");

        // Gives an ID from 1 to 10000, as startForeground refuses 0. For example, a clock of
        // 1700000012345 ms gives 2346.
        notificationID = (int) (System.currentTimeMillis() % 10000) + 1;

        // Repeat, shuffle and equalizer settings are read back from the session store where the
        // binder setters persist them, so they carry over to a new service instance.
        repeatMode = helper.getSession().getInt("playlistRepeatMode", 0);
        shuffle = helper.getSession().getBoolean("playlistIsShuffle", false);

        isEqualizerEnabled = helper.getSession().getBoolean("isEqualizerEnabled", false);
        equalizerPreset = helper.getSession().getInt("equalizerPreset", 0);
        // Presets are loaded before the saved one is applied, and the saved enabled flag is set
        // last.
        PEQ.loadPresets(this);
        PEQ.applyPreset(equalizerPreset);
        PEQ.setEnabled(isEqualizerEnabled);

        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // The player is created before the history thread starts, because the thread's loop runs
        // only while player is non-null, and the session callbacks below call into it.
        createPlayer();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps Wi-Fi active for streaming while the lock is held.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "debug");
        wifiLock.setReferenceCounted(false);

        mMediaButtonReceiverComponent = new ComponentName(this, MediaButtonReceiver.class.getName());
        // The session is tied to the MediaButtonReceiver component, so media button intents reach
        // onStartCommand and are dispatched to the callback set below.
        mediaSession = new MediaSessionCompat(this, "mbr", mMediaButtonReceiverComponent, null);
        int playbackFlags = MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
        mediaSession.setFlags(playbackFlags);

        // The initial state advertises play, pause, toggle and skip actions at position 0 and
        // normal speed; setForeground republishes the same action set with each new state.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f)
                .build();
        mediaSession.setPlaybackState(playbackState);

        // Each callback routes through mBinder, so session controls follow the same rules as
        // client calls; exceptions from the binder are swallowed.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                // With nothing selected, play starts at the first playable item, scanning from
                // index 0. If none is playable, findPlayablePosition returns -1 and play ignores
                // it.
                if(currentPosition == -1) {
                    play(findPlayablePosition());
                } else {
                    try {
                        mBinder.resume();
                    } catch (Exception e) {

                    }
                }
            }
            @Override
            public void onPause() {
                super.onPause();
                try {
                    mBinder.pause();
                } catch (Exception e) {
                }
            }
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                try {
                    mBinder.next();
                } catch (Exception e) {
                }
            }
            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                try {
                    mBinder.prev();
                } catch (Exception e) {
                }
            }
            @Override
            public void onStop() {
                super.onStop();
                try {
                    // Stop is pause followed by a seek to the start, as for the stop key.
                    mBinder.pause();
                    mBinder.seekTo(0);
                } catch (Exception e) {
                }
            }
            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                try {
                    mBinder.seekTo((int)pos);
                } catch (Exception e) {
                }
            }
            @Override
            public void onFastForward() {
                super.onFastForward();
                // Steps 5 past the player position and clamps to one before duration, so the seek
                // never reaches the end. For example, at duration 200000 and position 199998 it
                // seeks to 199999.
                long pos = player.getCurrentPosition() + 5;
                if(pos >= duration) {
                    pos = duration - 1;
                }
                try {
                    mBinder.seekTo(pos);
                } catch (Exception e) {
                }
            }
            @Override
            public void onRewind() {
                super.onRewind();
                // Clamps at zero; for example, a position of 3 gives -2, which becomes 0.
                long pos = player.getCurrentPosition() - 5;
                if(pos < 0) {
                    pos = 0;
                }
                try {
                    mBinder.seekTo(pos);
                } catch (Exception e) {
                }
            }
        });

        helper.debug("[service interface] inside service, starting media session....");
        // Activated only once here, because media button routing needs an active session.
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }

        // Registered here and unregistered in onDestroy; the filter admits only headset plug
        // broadcasts.
        headsetPlugEventReceiver = new HeadsetPlugEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugEventReceiver, filter);

        connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Starts the playback-history loop in run, which ends on its own after releasePlayer sets
        // player to null.
        new Thread(this).start();

        helper.debug("[service interface] inside service, started");
    }

    @Override
    public Helper getHelper() {
        return helper;
    }

    /**
     * Handler created in createPlayer on the calling thread, which is the main thread when
     * createPlayer is called from onCreate.
     */
    Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancelForeground runs before releasePlayer because it calls into the player. It removes
        // the notification, releases the Wi-Fi lock and abandons audio focus.
        cancelForeground(true);

        if(headsetPlugEventReceiver != null) {
            unregisterReceiver(headsetPlugEventReceiver);
        }
        // Clearing player also stops the history thread after its current sleep.
        releasePlayer();
        mediaSession.release();

        helper.debug("  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  [service interface] inside service, destroyed ~~~~~~~~~~~~~~~~~~~~~~~");
        helper.releaseActivityReference();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Inside this stub, synchronized (this) locks the stub object. Binder calls are therefore
     * serialized against each other, while play, reloadPlaylistFile and numDownloadedMp3 lock the
     * service instance instead.
     */
    protected final PlayerServiceInterface.Stub mBinder = new PlayerServiceInterface.Stub() {

        @Override
        public void playAt(int index) throws DeadObjectException {
            synchronized (this) {
                // Out-of-range indexes are dropped without any reply.
                if(index >= 0 && index < playlist.size()) {
                    play(index);
                }
            }
        }

        @Override
        public void prev() throws DeadObjectException {
            synchronized (this) {
                // Returns without action when the list is empty or, without Wi-Fi, no item is
                // cached. This keeps the backward search below from spinning with nothing
                // playable.
                if(playlist.size() == 0 || numDownloadedOrWiFiItemInPlayingList() == 0) {
                    return;
                }

                try {
                    // Past 3000 ms into a track, prev restarts it instead of moving back; for
                    // example, at 4500 ms it seeks to 0 and stays on the same item.
                    long elapsedMs = getSeekBarPosition();
                    if (elapsedMs > 3000) {
                        seekTo(0);
                        return;
                    }
                } catch (Exception e) {
                }

                int tempPos = currentPosition;
                // In shuffle mode the item played before is reused when it is still in range and
                // playable. Otherwise the search walks backwards to the nearest playable item,
                // wrapping from 0 to the last index.
                if(isShuffle() && lastItemPosition >= 0 && lastItemPosition < playlist.size() && !notDownloadedAndNoWiFi(lastItemPosition)) {
                    tempPos = lastItemPosition;
                } else {
                    // For example, with 5 items, currentPosition 0, no Wi-Fi and item 4 uncached,
                    // the loop tries 4, then 3, and stops at 3 if it is cached.
                    while(true) {
                        tempPos -= 1;
                        if (tempPos < 0) {
                            tempPos = playlist.size() - 1;
                        }
                        if (!notDownloadedAndNoWiFi(tempPos)) {
                            break;
                        }
                    }
                }
                play(tempPos);
            }
        }

        @Override
        public void next() throws DeadObjectException {
            synchronized (this) {
                // num counts playable items: all of them on Wi-Fi, otherwise only the cached ones.
                int num = numDownloadedOrWiFiItemInPlayingList();
                if(playlist.size() == 0 || num == 0) {
                    return;
                }
                int tempPos = currentPosition;
                Random r = new Random();
                // Shuffle advances a random 1 to num-1 playable steps; for example, with num 4,
                // nextInt(3)+1 gives 1, 2 or 3. Without shuffle, or with a single playable item,
                // it moves one step.
                int loopCount = (isShuffle() && num > 1) ?  (r.nextInt(num - 1) + 1) : 1;
                for(int i = 0; i < loopCount; i++) {
                    // Each step skips forward past unplayable items, wrapping from the last index
                    // to 0; the num check above keeps at least one stop available.
                    while (true) {
                        tempPos += 1;
                        if (tempPos >= playlist.size()) {
                            tempPos = 0;
                        }
                        if (!notDownloadedAndNoWiFi(tempPos)) {
                            break;
                        }
                    }
                }
                play(tempPos);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void pause() throws DeadObjectException {
            synchronized (this) {
                // Acts only when an item is selected and the player is set to play, so repeated
                // pauses leave the notification unchanged.
                if(currentPosition != -1 && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    setForeground(PlaybackStateCompat.STATE_PAUSED);
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void stop() throws DeadObjectException {
            // Broadcasts "stopped" first, even when playback was already paused. The notification
            // is removed only if the player was set to play, and passing false keeps audio focus.
            synchronized (this) {
                Intent i = new Intent("com.galtatec.android.PLAYBACK_STATE");
                Bundle b = new Bundle();
                b.putString("state", "stopped");
                i.putExtras(b);
                sendBroadcast(i);

                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    cancelForeground(false);
                }
                // Clearing the selection makes pause, resume and isPlaying treat the service as
                // idle. The next play of any index, even the same one, then rebuilds the
                // renderers.
                currentPosition = -1;
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void resume() throws DeadObjectException {
            synchronized (this) {
                // Resuming needs a selected item. It republishes PLAYING, which setForeground
                // broadcasts as "resume" when the previous state was PAUSED or PLAYING.
                if(currentPosition != -1) {
                    player.setPlayWhenReady(true);
                    setForeground(PlaybackStateCompat.STATE_PLAYING);
                }

            }
        }

        @Override
        public boolean isPlaying() throws DeadObjectException {
            synchronized (this) {
                // A track still preparing counts as playing, so clients see it as started before
                // the stream is ready.
                return currentPosition == -1 ? false : (preparing ? true : player.getPlayWhenReady());
            }
        }

        @Override
        public long getDuration() throws DeadObjectException {
            synchronized (this) {
                return duration;
            }
        }

        @Override
        public int getCurrentPosition() throws DeadObjectException {
            synchronized (this) {
                return currentPosition;
            }
        }

        @Override
        public long getSeekBarPosition() throws DeadObjectException {
            synchronized (this) {
                // Returns 0 while nothing is selected or the stream is still preparing, without
                // asking the player.
                return (currentPosition == -1 || preparing) ? 0 : player.getCurrentPosition();
            }
        }

        @Override
        public void seekTo(long val) throws DeadObjectException {
            synchronized (this) {
                // Seeks are dropped while preparing; reaching STATE_PREPARING seeks to 0 on its
                // own.
                if(!preparing) {
                    player.seekTo(val);
                }
            }
        }

        @Override
        public void setRepeat(int val) throws DeadObjectException {
            // The value is persisted in the session store, so onCreate restores it in a new
            // service instance.
            repeatMode = val;
            helper.getSession().putInt("playlistRepeatMode", repeatMode);
        }

        @Override
        public int repeatMode() throws DeadObjectException {
            return repeatMode;
        }

        @Override
        public void setShuffle(boolean state) throws DeadObjectException {
            shuffle = state;
            helper.getSession().putBoolean("playlistIsShuffle", shuffle);
        }

        @Override
        public boolean isShuffle() throws DeadObjectException {
            return shuffle;
        }

        @Override
        public void setEqualizerEnabled(boolean enable) {
            isEqualizerEnabled = enable;
            PEQ.setEnabled(isEqualizerEnabled);
            helper.getSession().putBoolean("isEqualizerEnabled", isEqualizerEnabled);
        }

        @Override
        public boolean isEqualizerEnabled() {
            return isEqualizerEnabled;
        }

        @Override
        public int getEqualizerPreset() {
            return equalizerPreset;
        }

        @Override
        public void setEqualizerPreset(int index) {
            // Applied at once through PEQ and persisted; the index is passed on without a range
            // check here.
            equalizerPreset = index;
            PEQ.applyPreset(equalizerPreset);
            helper.getSession().putInt("equalizerPreset", equalizerPreset);
        }

        @Override
        public boolean isPreparing() throws DeadObjectException {
            return preparing;
        }

        @Override
        public void refreshPlaylist() {
            // Rereads all playlist files from storage, and keeps the current item selected by its
            // song and version IDs.
            reloadPlaylistFile();
        }

        @Override
        public void shiftPlayingPosition() {
            // Moves the selected index back by one without a range check; for example, 0 becomes
            // -1, which the rest of the service treats as nothing selected.
            currentPosition--;
        }
    };

    private class HeadsetPlugEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            helper.debug("[inner broadcast receiver] get event!!!!!!!!!!!!!");
            // The ACTION_HEADSET_PLUG extra "state" is 0 when a headset is unplugged, so playback
            // pauses then. Nothing here resumes it on replug.
            if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    try {
                        mBinder.pause();
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Polls every 5 seconds until releasePlayer clears player. Only ticks in the PLAYING state
        // count, and the item is pushed once the count passes 60, that is on the 61st playing
        // tick, after roughly 300 seconds of play.
        while (player != null) {
            if(!currentItemHistoryUpdated) {
                if(currentPlaybackState == PlaybackStateCompat.STATE_PLAYING) {
                    currentItemPlayingAliveCount++;
                }
                if(currentItemPlayingAliveCount > 60) {
                    currentItemHistoryUpdated = true;
                    playbackHistory.push(this, currentMP3.getUniqueId());
                    helper.debug(" ==== added to playback history === ");
                }
            }
            try {
                // Sleep for 5 seconds
                Thread.sleep(5000);
            } catch (Exception e) {}
        }
        helper.debug("seek position tracing thread existed.");
    }

    // ==============================================================
    // Exo Player
    // ==============================================================
    @Override
    public void onLoadError(int sourceId, IOException e) {
        helper.debug(" =================== EXO Player onLoadError =============================== ");
        // A source load failure ends foreground playback and gives up audio focus;
        // rendererBuildingState is left as it was.
        cancelForeground(true);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        // Do nothing.
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Do nothing.
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Do nothing.
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        // Do nothing.
    }

    /**
     * Forwards the audio session ID to listeners of the playback-state broadcast, under the state
     * "audioSessionIdReady".
     */
    @Override
    public void onAudioSessionIdReady(int audioSessionId) {
        Intent i = new Intent("com.galtatec.android.PLAYBACK_STATE");
        Bundle b = new Bundle();
        b.putString("state", "audioSessionIdReady");
        b.putInt("id", audioSessionId);
        i.putExtras(b);
        sendBroadcast(i);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only changes of playbackState are handled, so a callback that changes only playWhenReady
        // at the same state does nothing here.
        if(playbackState != exoPlayerState) {
            exoPlayerState = playbackState;
            helper.debug(" =================== EXO Player state changed: " + playbackState + " =============================== ");

            switch (playbackState) {
                case ExoPlayer.STATE_PREPARING:
                    // Preparing a new source resets the position and shows CONNECTING, which
                    // setForeground broadcasts as buffering with initPlay true.
                    player.seekTo(0);
                    setForeground(PlaybackStateCompat.STATE_CONNECTING);
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    setForeground(PlaybackStateCompat.STATE_BUFFERING);
                    break;
                case ExoPlayer.STATE_READY:
                    // READY clears preparing and caches the duration before calling setForeground,
                    // so the broadcast carries the new length.
                    preparing = false;
                    duration = player.getDuration();
                    setForeground(player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
                    break;
                case ExoPlayer.STATE_ENDED:
                    onPlayerStateEnded();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs when a track finishes; with no selection, for example after stop, nothing happens.
     */
    private void onPlayerStateEnded() {
        if(currentPosition == -1) {
            return;
        }

        helper.debug("[audio service] onPlayerStateEnded()");
        // repeat mode 2: repeat the current track
        if (repeatMode == 2) {
            // The position equals currentPosition, so play only seeks to 0 and plays again when
            // the renderers are still built.
            play(currentPosition);
        } else {
            try {
                int position = currentPosition;
                boolean autoPlayNext = false;
                helper.debug("onPlayerStateEnded, current position: " + currentPosition + ", playlist.size: " + playlist.size());
                // repeat mode 1: repeat the whole playlist
                if (currentPosition < playlist.size() - 1 || repeatMode == 1 || shuffle) {
                    // Without Wi-Fi and with at most one cached file, the current position is
                    // kept. It is replayed from the start if it is cached; otherwise playback
                    // ends.
                    if(!connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && numDownloadedMp3() <= 1) {
                        position = currentPosition;
                    } else if(shuffle && playlist.size() > 1) {
                        // pick a random playable track other than the current one
                        do {
                            position = (int) (Math.random() * playlist.size());
                            MP3ListItem mp3 = playlist.getMP3ListItem(position);
                            File cache = new File(mp3.getCachePath(this));
                            if (cache.exists() || connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                                autoPlayNext = true;
                            } else {
                                autoPlayNext = false;
                            }
                        } while (position == currentPosition || !autoPlayNext);
                    } else {
                        // Otherwise takes the next playable item after the current one, wrapping
                        // to 0.
                        position = findPlayablePosition();
                    }

                    // The chosen item is checked for playability once more, which decides between
                    // playing it and ending foreground playback.
                    MP3ListItem mp3 = playlist.getMP3ListItem(position);
                    File cache = new File(mp3.getCachePath(this));
                    if (cache.exists() || connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                        autoPlayNext = true;
                    } else {
                        autoPlayNext = false;
                    }
                }
                if(autoPlayNext) {
                    play(position);
                } else {
                    cancelForeground(true);
                }
            } catch (Exception e) {
                helper.debug("[audio service] on completion, next track error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        helper.debug(" =================== EXO Player error: " + exception.getMessage() + " =============================== ");
        // Any player error ends foreground playback and resets the builder state to IDLE, so the
        // next play rebuilds renderers even for the same item.
        cancelForeground(true);
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    /**
     * Callback from ExtractorRendererBuilder.buildRenderers. A null renderer leaves the state
     * BUILDING and the player unprepared. Play-when-ready is set before prepare, so the track
     * starts as soon as it is READY.
     */
    public void onRenderers(MediaCodecAudioTrackRenderer renderer, BandwidthMeter bandwidthMeter) {
        if(renderer != null) {
            audioTrackRenderer = renderer;
            player.setPlayWhenReady(true);
            player.prepare(renderer);
            rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
        }
    }

    public void createPlayer() {
        userAgent = Util.getUserAgent(this, "ZNSPlayerAndroid");
        // One renderer, with 1000 ms of buffer needed to start playback and 5000 ms to restart
        // after a rebuffer.
        player = ExoPlayer.Factory.newInstance(1, 1000, 5000);
        player.addListener(this);
        mainHandler = new Handler();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public void preparePlayer(Uri uri) {
        // A built pipeline is stopped, and a builder still pending is cancelled, before a new
        // build starts for the given URI.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            player.stop();
        }
        if (rendererBuilder != null) {
            rendererBuilder.cancel();
        }
        rendererBuilder = new ExtractorRendererBuilder(this, userAgent, uri);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        rendererBuilder.buildRenderers(this);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Read the mp3 list stored on flash
     */
    public void reloadPlaylistFile() {
        synchronized (this) {
            // Failures reading the album list are only printed. albums then keeps its previous
            // value, which buildNotification checks for null.
            try (FileInputStream fis = openFileInput("album_list.dat");
                 ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
                albums = (ArrayList<AlbumItem>) is.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }

            PlaylistItem item = null;
            try {
                int songId = -1;
                int versionId = -1;
                helper.debug("original position: " + currentPosition);
                // Remembers the selected item's song and version IDs before the playlist is
                // replaced.
                if(currentPosition > -1) {
                    item = playlist.get(currentPosition);
                    songId = item.songId;
                    versionId = item.versionId;
                }

                try (FileInputStream fis = openFileInput("current_playing_list.dat");
                     ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
                    playlist = (Playlist) is.readObject();
                }
                // A null object read from the file falls back to an empty playlist.
                if (playlist == null) playlist = new Playlist(null, "", true);

                ArrayList<MP3ListItem> mp3List;
                try (FileInputStream fis = openFileInput("mp3_list.dat");
                     ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
                    mp3List = (ArrayList<MP3ListItem>) is.readObject();
                }

                // The loaded track list is attached as the playlist's source for getMP3ListItem
                // lookups.
                playlist.setMP3Source(mp3List);

                // Looks up the remembered item in the new list and moves currentPosition to its
                // index; for example, a song that moved from index 2 to 5 becomes 5. If the song
                // is absent, the old index is kept.
                if(item != null) {
                    for (int i = 0; i < playlist.size(); i++) {
                        item = playlist.get(i);
                        if (item.songId == songId && item.versionId == versionId) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                helper.debug("[player service] load playlist error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents delivered to the service are handed to the session callback.
        // START_STICKY asks the system to recreate the service if it is killed.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return START_STICKY;
    }

    /**
     * Shared entry point for the binder, the session callback and track completion; callers pass a
     * playlist index.
     */
    private void play(int position) {
        // Ignore positions outside the playlist
        if(position < 0 || position >= playlist.size()) {
            return;
        }
        // History tracking restarts on every play, even when the same item is replayed.
        currentItemPlayingAliveCount = 0;
        currentItemHistoryUpdated = false;
        currentMP3 = playlist.getMP3ListItem(position);
        File cache = new File(currentMP3.getCachePath(this));
        boolean isAudioCached = cache.exists();
        synchronized (this) {
            try {
                // Replaying the same item seeks to the start instead of rebuilding renderers,
                // unless a player error left no renderers. A new item is always prepared again,
                // from the cached file if it exists, otherwise from the URL.
                if(position == currentPosition && rendererBuildingState != RENDERER_BUILDING_STATE_IDLE) {
                    preparing = false;
                    player.seekTo(0);
                    player.setPlayWhenReady(true);
                } else {
                    // The previous selection is saved before switching, so that shuffle prev can
                    // return to it.
                    lastItemPosition = currentPosition;
                    currentPosition = position;
                    if (isAudioCached) {
                        preparing = false;
                        preparePlayer(Uri.parse(currentMP3.getCachePath(this)));
                    } else {
                        // Only streamed items set preparing, so cached files never block seeks.
                        preparing = true;
                        preparePlayer(Uri.parse(currentMP3.getUrl()));
                    }
                }
            } catch (Exception e) {
                helper.debug("[player service] play error: " + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Builds the media-style notification for a playback state. It reads currentMP3, so it runs
     * only after play has selected a track.
     */
    protected Notification buildNotification(final int state) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("com.ziondaily.android.TAB_POSITION", 1);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = android.R.drawable.ic_media_play;
        // PLAYING and BUFFERING show a pause icon; other states show a play icon.
        if(state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING) {
            icon = android.R.drawable.ic_media_pause;
        }

        // While buffering, the middle button sends ACTION_NONE instead of ACTION_PLAY_PAUSE. The
        // distinct request codes 100 to 102 keep the three broadcast PendingIntents separate.
        Intent playPauseIntent = new Intent(state == PlaybackStateCompat.STATE_BUFFERING ? "ACTION_NONE" : "ACTION_PLAY_PAUSE");
        PendingIntent playPauseIntentPending = PendingIntent.getBroadcast(this, 100, playPauseIntent, 0);

        Intent prevIntent = new Intent("ACTION_PREV");
        PendingIntent prevIntentPending = PendingIntent.getBroadcast(this, 101, prevIntent, 0);

        Intent nextIntent = new Intent("ACTION_NEXT");
        PendingIntent nextIntentPending = PendingIntent.getBroadcast(this, 102, nextIntent, 0);

        // Album art is looked up again only when the album changes or none is held. Negative album
        // IDs fall back to the resource suffix 0; for example, -1 looks up "galtatec_0".
        if(currentMP3.getAlbumId() != lastMP3AlbumID || albumArt == null) {
            int id = getApplicationContext().getResources().getIdentifier("galtatec_" + Math.max(0, currentMP3.getAlbumId()), "drawable", getApplicationContext().getPackageName());
            if (id != 0) {
                albumArt = BitmapFactory.decodeResource(getResources(), id);
            } else {
                // fall back to the album's cached cover image
                if (albums != null && albums.size() > 0) {
                    for (AlbumItem album : albums) {
                        if (album.getId() == currentMP3.getAlbumId()) {
                            albumArt = ImageCacheManager.getCachedBitmapForUrl(getApplicationContext(), album.getCoverImg());
                            break;
                        }
                    }
                }
            }
        }

        // Recorded after the lookup, so the next notification for the same album reuses albumArt.
        lastMP3AlbumID = currentMP3.getAlbumId();
        // The launcher icon decoded in onCreate is the last fallback.
        if(albumArt == null) {
            albumArt = mDummyAlbumArt;
        }

        return new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()))
                .setContentTitle(currentMP3.getId() + " " + currentMP3.getTitle())
                .setContentText(currentMP3.getVersionTitle() + " - " + currentMP3.getAlbumTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(albumArt)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_media_previous, "prev", prevIntentPending)
                .addAction(icon, "play", playPauseIntentPending)
                .addAction(android.R.drawable.ic_media_next, "next", nextIntentPending)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
    }

    @SuppressLint("NewApi")
    public void cancelForeground(final boolean giveUp) {
        if(wifiLock.isHeld()) {
            wifiLock.release();
        }
        preparing = false;

        player.setPlayWhenReady(false);
        stopForeground(true);
        if(giveUp) {
            giveUpAudioFocus();
        }
        inForeground = false;
        currentPlaybackState = PlaybackStateCompat.STATE_STOPPED;

        Intent i = new Intent("com.galtatec.android.PLAYBACK_STATE");
        Bundle b = new Bundle();
        b.putString("state", "stopped");
        i.putExtras(b);
        sendBroadcast(i);
    }

    /**
     * Counts playlist items whose cache file exists, whether or not Wi-Fi is up;
     * onPlayerStateEnded uses it to decide whether advancing is possible offline.
     */
    public int numDownloadedMp3() {
        synchronized (this) {
            int num = 0;
            for(int i = 0; i < playlist.size(); i++) {
                MP3ListItem mp3 = playlist.getMP3ListItem(i);
                File cache = new File(mp3.getCachePath(this));
                if(cache.exists()) {
                    num++;
                }
            }
            return num;
        }
    }

    /**
     * Returns the first playable index after currentPosition, wrapping at the end, or -1 for an
     * empty list or when nothing is playable. The loop checks up to size + 1 positions: with 3
     * items and currentPosition 2 it tries 0, 1, 2 and 0. From -1 it starts at 0.
     */
    protected int findPlayablePosition() {
        if(playlist.size() <= 0) {
            return -1;
        }
        int position = currentPosition;
        boolean autoPlayNext = false;
        int loopCounter = 0;
        do {
            position = position + 1 >= playlist.size() ? 0 : position + 1;

            MP3ListItem mp3 = playlist.getMP3ListItem(position);
            // A null item leaves autoPlayNext false, and the scan moves on.
            if(mp3 != null) {
                File cache = new File(mp3.getCachePath(this));
                autoPlayNext = cache.exists() || connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
            loopCounter++;
        } while (loopCounter <= playlist.size() && !autoPlayNext);

        return autoPlayNext ? position : -1;
    }

    /**
     * Called on each playback state change. It requests audio focus, then starts foreground with
     * the notification on the first call and only updates that notification under the same ID
     * afterwards.
     */
    public void setForeground(int state) {
        tryToGetAudioFocus();

        if(inForeground) {
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationID, buildNotification(state));
        } else {
            startForeground(notificationID, buildNotification(state));
        }

        // The position is published as 0 at normal speed; only the state changes from call to
        // call.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, 0, 1f)
                .build();
        mediaSession.setPlaybackState(playbackState);

        helper.debug("setForeground, current state: " + currentPlaybackState + ", new state: " + state);
        Intent i = new Intent("com.galtatec.android.PLAYBACK_STATE");

        Bundle b = new Bundle();
        // PLAYING after PAUSED or PLAYING is broadcast as "resume", and PLAYING from any other
        // state, such as CONNECTING, as "play". CONNECTING and BUFFERING both send "buffering",
        // with initPlay telling them apart.
        if(state == PlaybackStateCompat.STATE_PLAYING && (currentPlaybackState == PlaybackStateCompat.STATE_PAUSED || currentPlaybackState == PlaybackStateCompat.STATE_PLAYING)) {
            b.putString("state", "resume");
        } else if(state == PlaybackStateCompat.STATE_PLAYING) {
            b.putString("state", "play");
        } else if(state == PlaybackStateCompat.STATE_PAUSED) {
            b.putString("state", "paused");
        } else if(state == PlaybackStateCompat.STATE_CONNECTING) {
            b.putString("state", "buffering");
            b.putBoolean("initPlay", true);
        } else if(state == PlaybackStateCompat.STATE_BUFFERING) {
            b.putString("state", "buffering");
            b.putBoolean("initPlay", false);
        }
        b.putInt("index", currentPosition);
        // Duration goes out in whole seconds; for example, 215400 ms is sent as 215.
        b.putInt("duration", (int)(duration / 1000));
        i.putExtras(b);
        sendBroadcast(i);

        // The Wi-Fi lock is taken for any foreground state, paused included, and is released only
        // in cancelForeground.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        inForeground = true;
        currentPlaybackState = state;
    }

    /**
     * Only a held focus is abandoned, and the field changes only when the helper reports success.
     */
    public void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    public void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        helper.debug("[audio focus] gained");
        // Volume lowered by ducking is restored without resuming. Otherwise, playback paused by a
        // full focus loss resumes, and the flag is cleared once resume succeeds.
        if (ducking) {
            ducking = false;
            player.sendMessage(audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 1.0f);
        } else if (shallResumeOnAudioFocus) {
            try {
                mBinder.resume();
                shallResumeOnAudioFocus = false;
            } catch (RemoteException e) {
                helper.debug("[on gained audio focus] resume error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        helper.debug("[audio focus] lost");
        synchronized (this) {
            if (player != null) {
                // A duckable loss halves the volume through a renderer message. A full loss pauses
                // only when playing, and remembers to resume.
                if (canDuck) {
                    ducking = true;
                    player.sendMessage(audioTrackRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.5f);
                } else if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    shallResumeOnAudioFocus = true;
                }
            }
        }
    }

    /**
     * On Wi-Fi every item counts as playable; otherwise only cached items do. prev and next use
     * the count to avoid searching a list with nothing playable.
     */
    public int numDownloadedOrWiFiItemInPlayingList() {
        int num = 0;
        if(connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            num = playlist.size();
        } else {
            for(int i = 0; i < playlist.size(); i++) {
                MP3ListItem mp3 = playlist.getMP3ListItem(i);
                File cache = new File(mp3.getCachePath(this));
                if(cache.exists()) {
                    num++;
                }
            }
        }
        return num;
    }

    /**
     * True only when Wi-Fi is down and the item has no cached file; on Wi-Fi the item is not
     * looked up at all.
     */
    public boolean notDownloadedAndNoWiFi(int position){
        boolean notPlayable = true;
        if(connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            notPlayable = false;
        } else {
            MP3ListItem mp3 = playlist.getMP3ListItem(position);
            File cache = new File(mp3.getCachePath(this));
            if(cache.exists()) {
                notPlayable = false;
            }
        }
        return notPlayable;
    }
}
