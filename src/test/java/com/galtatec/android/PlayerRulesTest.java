/*
 * Drives PlayerService through MainActivity and checks that choosing, skipping and finishing songs
 * pass over any song with no downloaded file, and that nothing plays once no downloaded file is
 * left. setUp launches the app through AppHost and opens playlist index 1 as the playing list. It
 * then downloads the two songs before it takes the service interface. tearDown shuts the host down
 * so that each test starts fresh.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.lastPlaybackState;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Without Wi-Fi only downloaded songs play: "All recordings" with songs 2 and 5 downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private PlayerServiceInterface player;

    @Before
    public void setUp() {
        activity = host.launch();
        host.openAsPlayingList(activity.playlists.get(1));
        for (int position : new int[] {2, 5}) {
            MP3ListItem song = activity.currentPlaylist.getMP3ListItem(position);
            host.download(song);
        }
        player = activity.serviceInterface;
    }

    @After
    public void tearDown() {
        host.shutdown();
    }


    @Test
    public void nextAndPreviousSkipSongsThatAreNotDownloaded() throws Exception {
        // The first playable position is the first downloaded song, not position 0.
        assertEquals(2, host.service.findPlayablePosition());
        player.playAt(2);
        host.waitUntilPlaying(2);
        player.next();
        host.waitUntilPlaying(5);
        player.next(); // round to the start
        host.waitUntilPlaying(2);
        player.prev();
        host.waitUntilPlaying(5);
        // Once Wi-Fi is on, songs without a file count as playable, so the result changes.
        AppHost.setWifi(true);
        assertEquals(6, host.service.findPlayablePosition());
    }

    @Test
    public void theEndOfASongMovesToTheNextDownloadedOneOrRepeatsTheOnlyOne() throws Exception {
        player.playAt(5);
        host.waitUntilPlaying(5);
        // Idling the main looper for 150 seconds carries song 5 to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        host.waitUntilPlaying(2); // past the last downloaded song: back to the first

        // With song 5's file gone, song 2 is the only downloaded song, so its end restarts it,
        // which the service reports as "resume".
        activity.deleteMp3File(activity.currentPlaylist.getMP3ListItem(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        waitFor("song 2 again", () -> "resume".equals(lastPlaybackState()) && host.service.currentPosition == 2);

        activity.deleteMp3File(activity.currentPlaylist.getMP3ListItem(2));
        // With no downloaded song left, there is no playable position.
        assertEquals(-1, host.service.findPlayablePosition());
        player.stop();
        // With nothing playable, next and prev do not start playback, and the position stays -1.
        player.next(); // nothing to play
        player.prev();
        assertEquals(-1, player.getCurrentPosition());
    }
}
