/*
 * Drives MainActivity's song downloads under Robolectric through an AppHost that launches the
 * activity, opens playlists and polls conditions, and checks the progress map, the download state
 * and the cached files together. A song counts as downloaded only when its progress is complete
 * and its cache file exists, so the tests wait on that pair rather than on one flag. The tests
 * cover the row's download button and delete popup, the offer shown when a playlist opens, Wi-Fi
 * auto-download, rebuilding the status from files after a restart, and the rules for duplicate
 * starts, short bodies and the file scan.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.choosePopupItem;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dd.CircularProgressButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and launches never
     * cross tests.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Runs after every test, also after a test that already shut down and launched again.
        host.shutdown();
    }

    /**
     * Both halves are needed: the progress can read complete while the file is gone, and the file
     * can exist before the progress is updated.
     */
    private boolean downloaded(MP3ListItem song) {
        return host.activity.getDownloadProgress(song) == MainActivity.DOWNLOAD_PROGRESS_COMPLETE
                && new File(song.getCachePath(host.activity)).exists();
    }

    /** Idle workers of fixed thread pools, which stay for good unless their pool is shut down. */
    private static long idlePoolThreads() {
        // Counts threads whose stack contains LinkedBlockingQueue.take, which is where a fixed
        // pool's idle worker blocks; a worker that is still downloading is not counted.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals(LinkedBlockingQueue.class.getName()) && frame.getMethodName().equals("take"))).count();
    }

    @Test
    public void downloadingOneSongShowsProgressAndDeletingItUndoesIt() {
        MainActivity activity = host.launch();
        host.openAsPlayingList(activity.playlists.get(3)); // Fast songs
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        MP3ListItem song = activity.currentPlaylist.getMP3ListItem(0);

        // Taken before the click, so the later wait compares against the idle workers that already
        // existed.
        long idleBefore = idlePoolThreads();
        row.findViewById(R.id.DownloadProgress).performClick();
        waitFor("the download", () -> downloaded(song));
        // An idle worker left behind by the download's pool would keep the count above the earlier
        // value; waiting until it drops back shows the thread ended.
        waitFor("the download's thread to end", () -> idlePoolThreads() <= idleBefore);
        // Draws a frame so the row's holder shows the finished progress before it is read.
        AppHost.frame();
        // The holder is looked up again because the row may have been rebound since the click.
        assertEquals(100, ((CircularProgressButton) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.DownloadProgress)).getProgress());
        assertFalse(new File(song.getCachePath(activity) + ".tmp").exists());
        assertEquals(MainActivity.STATE_FINISHED, activity.getDownloadState(song));
        // Advancing the main looper two seconds moves the state from finished to settled, and the
        // settled row hides its progress button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.STATE_SETTLED, activity.getDownloadState(song));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.DownloadProgress).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.OverflowButton).performClick();
        // Deleting removes the cache file and resets both the progress and the state.
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_delete_mp3));
        assertFalse(new File(song.getCachePath(activity)).exists());
        assertEquals(MainActivity.DOWNLOAD_PROGRESS_NONE, activity.getDownloadProgress(song));
        assertEquals(MainActivity.STATE_STOPPED, activity.getDownloadState(song));
    }

    @Test
    public void openingAPlaylistOffersToDownloadItsMissingSongs() {
        MainActivity activity = host.launch();
        activity.setCurrentFragment(MainActivity.TAB_PLAYLISTS);
        ListView playlists = (ListView) activity.findViewById(android.R.id.list);
        playlists.performItemClick(playlists.getChildAt(5), 5, 5); // Allegro songs: 2 songs
        // The offer is awaited only after the loading dialog has closed.
        waitFor("the offer", () -> !activity.progressDialog.isShowing() && AppHost.latestDialog() != null);
        AlertDialog offer = AppHost.latestDialog();
        // Item 0 accepts the offer to download the playlist's missing songs.
        shadowOf(offer).clickOnItem(0);
        waitFor("both songs", () -> downloaded(host.song(108, 1)) && downloaded(host.song(108, 4)));
        // Waiting for the download-all thread to end keeps it from running into the second
        // playlist's offer.
        waitFor("the end of the downloads", () -> !activity.downloadAllMP3InPlayingListThread.isAlive());

        // All songs starts at its first downloaded song; removing the rest moves the highlight up
        playlists.performItemClick(playlists.getChildAt(2), 2, 2);
        // Compares with the first offer's instance, so only a newly shown dialog ends the wait.
        waitFor("the second offer", () -> !activity.progressDialog.isShowing() && AppHost.latestDialog() != offer);
        shadowOf(AppHost.latestDialog()).clickOnItem(1);
        // Only song 108's versions 1 and 4 were downloaded, so they are all that is left after
        // choosing item 1.
        assertEquals(List.of(10801L, 10804L), AppHost.ids(activity.currentPlaylist));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        assertEquals(0, ((PlayerListAdapter) list.getAdapter()).playingPosition);
        activity.findViewById(R.id.expanedArea).performClick(); // the turntable's song popup
        choosePopupItem(activity.getString(R.string.share_overflow_button));
        assertTrue(AppHost.sharedText(activity).contains("Evening Prayer"));
    }

    @Test
    public void wifiDownloadsEverySongOnlyWithAutoDownloadOn() {
        MainActivity activity = host.launch();
        AppHost.setWifi(true);
        Intent wifiOn = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        app().sendBroadcast(wifiOn);
        idle();
        // With auto-download off, a Wi-Fi broadcast starts no download-all thread.
        assertNull(activity.downloadAllThread);

        activity.helper.getSession().putBoolean("enableAutoDownload", true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // Wi-Fi is on, the connection not yet up
        // Time before the broadcast, used to show that the handler returns at once while it waits
        // for the connection.
        long sent = System.currentTimeMillis();
        app().sendBroadcast(wifiOn);
        idle();
        assertTrue(System.currentTimeMillis() - sent < 5000); // the wait leaves the screen free
        // Restoring the network info and Wi-Fi lets the waiting work go on to the downloads.
        shadowOf(cm).setActiveNetworkInfo(connected);
        AppHost.setWifi(true);
        // The first two songs of the main list show that every song is fetched, not just the
        // playing list.
        waitFor("two songs", () -> downloaded(activity.mp3List.get(0)) && downloaded(activity.mp3List.get(1)));
    }

    @Test
    public void aRestartRebuildsTheDownloadStatusFromTheFiles() {
        MainActivity activity = host.launch();
        MP3ListItem song = host.song(790, 1);
        // The download leaves a file on disk, which is all that survives the shutdown below.
        host.download(song);
        host.shutdown();

        activity = host.launch();
        // After the relaunch, song 790 version 1 counts as complete from its file alone, while
        // song 12 has no file and stays at none.
        assertEquals(MainActivity.DOWNLOAD_PROGRESS_COMPLETE, activity.getDownloadProgress(host.song(790, 1)));
        assertEquals(MainActivity.DOWNLOAD_PROGRESS_NONE, activity.getDownloadProgress(host.song(12, 1)));
    }

    @Test
    public void downloadRules() throws Exception {
        MainActivity activity = host.launch();
        MP3ListItem song = host.song(12, 1);
        // The first start for a song is accepted; the second for the same URL is refused.
        assertTrue(activity.setDownloadStateStart(song));
        assertFalse(activity.setDownloadStateStart(song)); // the same URL is not started twice
        // Back to stopped so that later steps start from a clean state.
        activity.setDownloadState(song, MainActivity.STATE_STOPPED);

        // a body shorter than its Content-Length fails and leaves no file
        ServerSocket shortServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves one connection: the header announces 5000 bytes, only 1000 follow, then the
        // socket closes.
        new Thread(() -> {
            try (Socket socket = shortServer.accept(); OutputStream out = socket.getOutputStream()) {
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes());
                out.write(new byte[1000]);
            } catch (Exception ignored) {
            }
        }).start();
        try {
            MP3ListItem cut = new MP3ListItem(77, 1, "Cut", 1, "", "", "", "", "http://localhost:" + shortServer.getLocalPort() + "/77.mp3", 0, 5000);
            activity.downloadItem(cut);
            // A stopped state with no concurrent downloads shows the failure was handled and the
            // download slot given back.
            waitFor("the failed download", () -> activity.getDownloadState(cut) == MainActivity.STATE_STOPPED && activity.numConcurrentDownload() == 0);
            assertFalse(new File(cut.getCachePath(activity)).exists());
            assertFalse(new File(cut.getCachePath(activity) + ".tmp").exists());
        } finally {
            // Closed in finally, so the port is freed even when an assertion fails.
            shortServer.close();
        }

        // only songs with a file count as downloaded
        new File(host.song(15, 2).getCachePath(activity)).createNewFile();
        // Fresh maps make scanDownloadedFiles rebuild the status from the files alone.
        activity.downloadProgress = new HashMap<>();
        activity.downloadState = new HashMap<>();
        activity.scanDownloadedFiles();
        assertEquals(MainActivity.DOWNLOAD_PROGRESS_COMPLETE, activity.getDownloadProgress(host.song(15, 2)));
        assertEquals(MainActivity.STATE_SETTLED, activity.getDownloadState(host.song(15, 2)));
        assertEquals(MainActivity.DOWNLOAD_PROGRESS_NONE, activity.getDownloadProgress(host.song(15, 5)));
        assertEquals(MainActivity.STATE_STOPPED, activity.getDownloadState(host.song(15, 5)));
    }
}
