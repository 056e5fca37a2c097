/*
 * Robolectric tests follow MainActivity as it fetches the song list from the server that AppHost
 * runs and writes the list, the playlists and the playing list to serialized files, with the
 * list's checksum in Session. A shutdown and a fresh launch within one test stand for a second
 * start, and a cache file can be rewritten in between. The helper waitForCaches polls for
 * current_playing_list.dat before the other cache files are read. The local ids helper prints
 * entries as "song/version" strings, unlike the numeric ids used elsewhere.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The song list from the server, its caches and the playlists built from it. */
@RunWith(RobolectricTestRunner.class)
public class SongListSyncTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static List<String> ids(Playlist playlist) {
        List<String> ids = new ArrayList<>();
        // Each entry is printed as song and version joined by a slash, for example "12/1".
        for (PlaylistItem item : playlist) ids.add(item.songId + "/" + item.versionId);
        return ids;
    }

    private static Object read(String file) throws Exception {
        // Reads back one serialized object from the app's files directory, just as the cache was
        // written.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), file)))) {
            return in.readObject();
        }
    }

    private void waitForCaches() {
        waitFor("the caches", () -> new File(app().getFilesDir(), "current_playing_list.dat").exists());
    }

    @Test
    public void firstStartFetchesTheListWritesTheCachesAndBuildsTheDefaultPlaylists() throws Exception {
        MainActivity activity = host.launch();
        waitForCaches();

        assertEquals(12, activity.mp3List.size()); // the English song only comes when asked
        assertEquals(12, ((List<?>) read("mp3_list.dat")).size());
        // The list's checksum is stored so that the next start can send it.
        assertFalse(new Session(app()).getString("checksumOfLastMP3List", "").isEmpty());
        List<Playlist> playlists = activity.playlists;
        // The nine default playlists are expected in this order, with My favourites last.
        String[] titles = {"Wonder songs", "All recordings", "All songs", "Fast songs", "Slow songs", "Allegro songs",
                "Special songs", "Instrumental", "My favourites"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], playlists.get(i).getTitle());
        assertEquals(9, playlists.size());
        assertEquals(Arrays.asList("790/1"), ids(playlists.get(0)));
        assertEquals(12, playlists.get(1).size());
        assertEquals(10, playlists.get(2).size()); // all but the two music-only recordings
        assertEquals(Arrays.asList("12/1", "230/3", "1203/6"), ids(playlists.get(3)));
        // Song numbers can be large or negative, as 10001 and -5 show.
        assertEquals(Arrays.asList("15/2", "790/1", "10001/1", "10001/2", "-5/1"), ids(playlists.get(4)));
        assertEquals(Arrays.asList("108/1", "108/4"), ids(playlists.get(5)));
        assertEquals(Arrays.asList("10001/1", "10001/2"), ids(playlists.get(6)));
        assertEquals(Arrays.asList("15/5"), ids(playlists.get(7))); // music only, and slow
        assertTrue(playlists.get(8).isCustom());
        assertEquals(9, ((List<?>) read("playlist_list.dat")).size());
    }

    @Test
    public void aSecondStartSendsTheStoredChecksumAndKeepsTheList() throws Exception {
        host.launch();
        waitForCaches();
        host.shutdown();
        // a list cached with one song fewer stays, since the server's checksum is unchanged
        ArrayList<MP3ListItem> cached = (ArrayList<MP3ListItem>) read("mp3_list.dat");
        cached.remove(0);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app().getFilesDir(), "mp3_list.dat")))) {
            out.writeObject(cached);
        }

        MainActivity activity = host.launch();
        assertEquals(11, activity.mp3List.size());
        // The All recordings playlist is rebuilt from the cached eleven songs rather than the
        // server's twelve.
        assertEquals(11, activity.playlists.get(1).size()); // rebuilt from the cached list at the start
    }

    @Test
    public void aListThatArrivesWhileTheScreenIsPausedIsAskedForAgainOnResume() {
        MainActivity activity = host.launch();
        // Turning on English songs makes the server's list differ, so the refresh brings a
        // thirteenth song.
        activity.helper.getSession().putBoolean("enableEnglishSongs", true); // the server's list changes
        activity.updateMP3ListFromServer();
        // The screen is paused before the new list arrives, so that list is not applied and the
        // count stays twelve.
        host.controller.pause();
        host.waitUntilLoaded();
        assertEquals(12, activity.mp3List.size());
        host.controller.resume();
        // Resuming asks for the list again, and this time it is applied.
        host.waitUntilLoaded();
        assertEquals(13, activity.mp3List.size());
    }

    @Test
    public void withTheServerDownTheNetworkToastShowsAndTheCachedListStays() {
        host.launch();
        waitForCaches();
        host.shutdown();
        AppHost.stopServer();
        try {
            MainActivity activity = host.launch();
            // Depending on how the dead server shows up, either the network-error or the
            // no-network toast counts.
            waitFor("the network toast", () -> ShadowToast.showedToast(activity.getString(R.string.NETWORK_ERROR_CONTENT))
                    || ShadowToast.showedToast(activity.getString(R.string.NETWORK_NONE_CONTENT)));
            assertEquals(12, activity.mp3List.size());
        } finally {
            // The server is restarted even if an assertion fails, so later tests can reach it.
            AppHost.startServer();
        }
    }

    @Test
    public void aNewListRebuildsThePlaylistsAndRepairsOrDropsEntries() {
        MainActivity activity = host.launch();
        waitForCaches();
        // 108/4 is removed from the list below, and song 999 is not in it, so both entries need
        // repairing or dropping.
        Playlist mine = new Playlist(activity.mp3List, "Mine", true);
        mine.add(108, 4);
        mine.add(230, 3);
        mine.add(999, 1);
        // Removing My favourites shows whether the rebuild restores it next to a custom list.
        activity.playlists.remove(8); // no favourites now, but a custom list
        activity.playlists.add(mine);
        activity.currentPlaylist.add(108, 4);
        activity.currentPlaylist.add(999, 2);
        activity.currentPlaylist.add(12, 1);

        ArrayList<MP3ListItem> newList = new ArrayList<>(activity.mp3List);
        // Only version 4 of song 108 disappears from the new list.
        newList.remove(host.song(108, 4));
        activity.setMP3Source(newList, false);
        host.waitUntilLoaded();

        assertEquals(9, activity.playlists.size()); // favourites come back only without a custom list
        assertEquals("Mine", activity.playlists.get(8).getTitle());
        // The missing 108/4 falls back to 108/1, and the unknown 999 is dropped from both the
        // custom list and the playing list.
        assertEquals(Arrays.asList("108/1", "230/3"), ids(activity.playlists.get(8)));
        assertEquals(Arrays.asList("108/1", "12/1"), ids(activity.currentPlaylist));
        assertEquals(Arrays.asList("108/1"), ids(activity.playlists.get(5)));
    }
}
