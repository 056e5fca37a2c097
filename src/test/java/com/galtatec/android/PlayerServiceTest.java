/*
 * Runs PlayerService as MainActivity binds it under Robolectric, with Wi-Fi on so every song can
 * stream. Playback is checked from the outside: through the broadcast playback states that AppHost
 * records, the activity's views, the foreground notification, media-button and headset broadcasts,
 * audio focus, the play history and the equalizer settings. Time passes only when a test idles the
 * main looper, so advance(seconds) moves playback on by that many seconds. Steps that finish off
 * the main thread are polled with waitFor.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.lastPlaybackState;
import static com.galtatec.android.AppHost.playbackStates;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.PEQ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Playback through PlayerService as MainActivity binds it, over "All recordings" (12 songs). */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private PlayerServiceInterface player;

    @Before
    public void setUp() {
        activity = host.launch();
        AppHost.setWifi(true);
        host.openAsPlayingList(activity.playlists.get(1));
        player = activity.serviceInterface;
        // Drops the broadcasts sent during launch, so the "play" intent found later belongs to
        // this test's playback.
        shadowOf(app()).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Starts playback at the index and blocks until the service reports that song as playing.
     */
    private void playAt(int index) throws Exception {
        player.playAt(index);
        host.waitUntilPlaying(index);
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tappingASongBuffersThenPlaysAndShowsIt() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // Tapping row 2 of the playing list is what starts playback here.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.waitUntilPlaying(2);

        List<String> states = playbackStates();
        assertTrue(states.indexOf("buffering") < states.indexOf("play"));
        // The first broadcast with state "play" carries the song's index and its duration in
        // seconds as extras.
        Intent play = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "play".equals(i.getStringExtra("state"))).findFirst().get();
        assertEquals(2, play.getIntExtra("index", -1));
        assertEquals(120, play.getIntExtra("duration", -1)); // Quiet Waters, 120 s
        assertEquals("15 Quiet Waters (Solo)", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(120, ((SeekBar) activity.findViewById(R.id.slider)).getMax());
        // Robolectric moves its clock on by the length of the turntable animation that starts here
        waitFor("remaining time", () -> ((TextView) activity.findViewById(R.id.remaining)).getText().toString().matches("-0[12]:[0-5][0-9]"));
        assertTrue(activity.currentAudioSessionId > 0); // the visualizer follows the audio session
        // The rates passed below are in milliHertz, as the platform Visualizer reports them: 44.1
        // kHz and 48 kHz.
        activity.visualizer.setCaptureSize(1024); // as on a device
        byte[] fft = new byte[1024];
        activity.traceAudioPeakLevel(fft, 44100000);
        // Copied before the rate changes, so it can be compared after the switch back to 44.1 kHz.
        int[] bands = activity.visualizerBandSize.clone();
        activity.traceAudioPeakLevel(fft, 48000000);
        activity.traceAudioPeakLevel(fft, 44100000);
        assertArrayEquals(bands, activity.visualizerBandSize); // the bins are grouped anew for each rate

        activity.findViewById(R.id.expanedArea).performClick(); // the turntable's song popup, without play
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup holds five items, and the first is removing the song from the current list.
        assertEquals(5, popup.getMenu().size());
        assertEquals(activity.getString(R.string.mp3_popup_menu_option_remove_from_current), popup.getMenu().getItem(0).getTitle());
    }

    @Test
    public void pauseAndResume() throws Exception {
        playAt(0);
        player.pause();
        idle();
        assertEquals("paused", lastPlaybackState());
        assertFalse(player.isPlaying());
        assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.play_pause_button)).isChecked());
        // While paused, ten seconds of looper time must leave the position unchanged.
        long at = player.getSeekBarPosition();
        advance(10);
        assertEquals(at, player.getSeekBarPosition());

        player.resume();
        idle();
        assertEquals("resume", lastPlaybackState());
        advance(10);
        // Ten seconds of playback add at least 10000 ms to the position.
        assertTrue(player.getSeekBarPosition() >= at + 10000);
    }

    @Test
    public void nextPreviousAndPreviousPastThreeSecondsRestarts() throws Exception {
        playAt(2);
        player.next();
        host.waitUntilPlaying(3);
        // Five seconds in, past the three-second mark, prev restarts song 3 at 0 instead of going
        // back.
        advance(5);
        player.prev();
        assertEquals(0, player.getSeekBarPosition());
        assertEquals(3, player.getCurrentPosition());
        // This prev comes before three seconds have passed, so it moves to the previous song, 2.
        player.prev();
        host.waitUntilPlaying(2);
        player.playAt(0);
        host.waitUntilPlaying(0);
        player.prev(); // wraps to the last song
        host.waitUntilPlaying(11);
    }

    @Test
    public void shuffledNextNeverRepeatsTheSongAndPreviousGoesBack() throws Exception {
        playAt(2);
        player.setShuffle(true);
        player.next();
        // Shuffle picks another song, so the test waits for any position other than 2.
        waitFor("another song", () -> host.service.currentPosition != 2 && "play".equals(lastPlaybackState()));
        // prev goes back to the song actually played before, not to index 1.
        player.prev();
        host.waitUntilPlaying(2);
    }

    @Test
    public void seekFromTheSlider() throws Exception {
        playAt(4);
        SeekBar slider = (SeekBar) activity.findViewById(R.id.slider);
        // Slider progress is in seconds, and the service takes the new position only when tracking
        // stops: 40 becomes 40000 ms.
        slider.setProgress(40);
        activity.onStopTrackingTouch(slider);
        assertEquals(40000, player.getSeekBarPosition());
    }

    @Test
    public void endOfSongFollowsRepeatAndShuffle() throws Exception {
        playAt(2);
        // 120 seconds is the length of song 2, as the first test reads from its "play" broadcast.
        advance(120); // repeat 0: on to the next song
        host.waitUntilPlaying(3);

        playAt(11);
        advance(90); // repeat 0 after the last song: stop
        waitFor("stopped", () -> "stopped".equals(lastPlaybackState()));
        assertFalse(player.isPlaying());

        player.setRepeat(1); // the whole list: back to the first song
        playAt(11);
        advance(90);
        host.waitUntilPlaying(0);

        player.setRepeat(2); // the same song again
        advance(95);
        waitFor("the same song again", () -> "resume".equals(lastPlaybackState()) && host.service.currentPosition == 0);
        // Under 3000 ms shows that the same song started again from the beginning.
        assertTrue(player.getSeekBarPosition() < 3000);

        player.setRepeat(0);
        player.setShuffle(true);
        advance(95);
        // With repeat off and shuffle on, the end of song 0 moves to some other song.
        waitFor("another song", () -> host.service.currentPosition != 0 && "play".equals(lastPlaybackState()));
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        playAt(1);
        player.stop();
        idle();
        assertEquals("stopped", lastPlaybackState());
        // Stopping clears the current position as well as pausing the sound.
        assertEquals(-1, player.getCurrentPosition());
        assertEquals("", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.expanedArea).performClick();
        assertNull(ShadowPopupMenu.getLatestPopupMenu()); // no song popup without a song
    }

    @Test
    public void aSongThatCannotBeLoadedEndsInStopped() throws Exception {
        MP3ListItem song = activity.currentPlaylist.getMP3ListItem(5);
        // Writing bytes that are not MP3 data over the song's cache file makes loading it fail.
        try (FileOutputStream out = new FileOutputStream(song.getCachePath(activity))) {
            out.write("not an mp3".getBytes());
        }
        player.playAt(5);
        waitFor("stopped", () -> "stopped".equals(lastPlaybackState()));
        assertFalse(player.isPlaying());
        assertEquals("", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Removing the bad cache file leaves no local copy, so the next choice streams the song
        // instead.
        assertTrue(new File(song.getCachePath(activity)).delete());
        player.playAt(5); // chosen again, it streams
        host.waitUntilPlaying(5);
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        playAt(2);
        // The actions used here are, by index: 0 previous, 1 play/pause, 2 next.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        notification.actions[2].actionIntent.send(); // next
        host.waitUntilPlaying(3);
        // The latest foreground notification is read again after each change of state before its
        // actions are used.
        notification = shadowOf(host.service).getLastForegroundNotification();
        notification.actions[1].actionIntent.send(); // play/pause
        idle();
        assertEquals("paused", lastPlaybackState());
        notification = shadowOf(host.service).getLastForegroundNotification();
        notification.actions[1].actionIntent.send();
        idle();
        assertEquals("resume", lastPlaybackState());
        notification.actions[0].actionIntent.send(); // prev
        host.waitUntilPlaying(2);
    }

    @Test
    public void mediaKeysReachTheService() throws Exception {
        playAt(2);
        // The key event uses ACTION_UP and is sent as an app-wide media-button broadcast.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        host.waitUntilPlaying(3);
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Play/pause while a song is playing pauses it.
        idle();
        assertFalse(player.isPlaying());
    }

    @Test
    public void aMediaPlayBeforeAnyScreenGaveTheListPlaysNothing() throws Exception {
        // This service is created alone, with no MainActivity to hand it a list.
        ServiceController<PlayerService> started = Robolectric.buildService(PlayerService.class).create();
        // Reflection reaches the platform MediaSession inside the compat session, then its
        // callback holder and the inner callback, which is the path a media controller's play
        // command takes.
        Field session = PlayerService.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Object platform = ((MediaSessionCompat) session.get(started.get())).getMediaSession();
        Field handler = MediaSession.class.getDeclaredField("mCallback"); // what a controller reaches
        handler.setAccessible(true);
        Field callback = handler.getType().getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((MediaSession.Callback) callback.get(handler.get(platform))).onPlay();
        // With no list given, play leaves the position at -1.
        assertEquals(-1, started.get().currentPosition);
        started.destroy();
    }

    @Test
    public void unpluggingTheHeadsetPauses() throws Exception {
        playAt(0);
        // A headset-plug broadcast with state 0 means the headset was unplugged.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals("paused", lastPlaybackState());
    }

    @Test
    public void losingAudioFocusPausesAndRegainingResumes() throws Exception {
        playAt(0);
        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The listener from the most recent focus request is called directly to simulate focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(player.isPlaying());
        assertEquals("resume", lastPlaybackState());
    }

    @Test
    public void aSongPlayedLongEnoughEntersTheHistory() throws Exception {
        playAt(7);
        // 60 five-second ticks have passed; the next tick while playing records the song
        Field ticks = PlayerService.class.getDeclaredField("currentItemPlayingAliveCount");
        ticks.setAccessible(true);
        // Setting the counter to 60 means the next five-second tick records the song.
        ticks.setInt(host.service, 60);
        // 79001 splits into song 790, version 1. A fresh PlaybackHistory is polled because the
        // service writes through its own instance.
        waitFor("the history", () -> new PlaybackHistory(app()).getPlayLast().contains(79001L));
        assertEquals(1, new PlaybackHistory(app()).getPlayCount(79001L));
    }

    @Test
    public void equalizerSettingsGoThroughTheServiceToPeq() throws Exception {
        player.setEqualizerPreset(3);
        // The preset's gains are copied into PEQ's static gain array.
        assertArrayEquals(PEQ.presets.get(3).gain, PEQ.gain, 0);
        player.setEqualizerEnabled(true);
        assertTrue(player.isEqualizerEnabled());
        // A newly created service reads back the enabled flag and the preset, so both settings
        // persist across service instances.
        ServiceController<PlayerService> restarted = Robolectric.buildService(PlayerService.class).create();
        assertTrue(restarted.get().isEqualizerEnabled);
        assertEquals(3, restarted.get().equalizerPreset);
        restarted.destroy();
    }
}
