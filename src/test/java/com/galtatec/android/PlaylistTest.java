/*
 * Checks the list model with no UI. A Playlist holds song/version pairs that resolve against a
 * catalogue of MP3ListItem songs given to its constructor, and a pair can also be written as one
 * unique id equal to song id times 100 plus version. song() builds a catalogue entry from an id
 * and a version with the other fields fixed, and playlist() wraps three such entries as the
 * catalogue of an empty list. The tests add, find and remove pairs, resolve pairs to songs, split
 * unique ids, and map version codes and cache paths.
 */
package com.galtatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Playlist, PlaylistItem and MP3ListItem, the song model under every list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static MP3ListItem song(int id, int versionId) {
        return new MP3ListItem(id, versionId, "Song " + id, 1, "Album", "Version", "快", "", "http://x/" + id + "_" + versionId + ".mp3", 1500, 100);
    }

    private static Playlist playlist() {
        ArrayList<MP3ListItem> songs = new ArrayList<>();
        songs.add(song(12, 1));
        songs.add(song(12, 5));
        songs.add(song(15, 2));
        // The three songs form the catalogue only; the list itself starts empty, which is why
        // three adds below give size 3.
        return new Playlist(songs, "Test", true);
    }

    @Test
    public void addSkipsDoublesInBothFormsAndRemoveAndPositionOfFindPairs() {
        Playlist playlist = playlist();
        // 12,5 and 1205 name the same pair, so only one is kept; 15,2 is added once; 1203 is new,
        // giving three entries.
        playlist.add(12, 5);
        playlist.add(1205L);
        playlist.add(15, 2);
        playlist.add(1203L);
        assertEquals(3, playlist.size());
        assertEquals(12, playlist.get(2).songId);
        assertEquals(3, playlist.get(2).versionId);
        assertEquals(1, playlist.positionOf(15, 2));
        // A lookup by unique id finds the same position as a lookup by pair.
        assertEquals(2, playlist.positionOf(new PlaylistItem(1203L)));
        assertEquals(-1, playlist.positionOf(15, 5));
        playlist.remove(15, 2);
        assertFalse(playlist.contains(15, 2));
        assertTrue(playlist.containsUniqueID(1205L));
        assertEquals(2, playlist.size());
    }

    @Test
    public void songsResolveOnlyForKnownPairsInRange() {
        Playlist playlist = playlist();
        // The pair 99,1 has no catalogue entry.
        playlist.add(15, 2);
        playlist.add(99, 1);
        // The pair at position 0, song 15 version 2, is catalogue entry 2.
        assertEquals(2, playlist.mp3Index(0));
        assertEquals(2, playlist.indexOf(song(15, 2))); // an equal song, not only the same object
        assertEquals("Song 15", playlist.getTitle(0));
        assertEquals(-1, playlist.mp3Index(1)); // no such song
        assertNull(playlist.getMP3ListItem(1));
        // Position 2 is past the end of a two-entry list, so it resolves to -1, as a negative
        // index does.
        assertEquals(-1, playlist.mp3Index(2));
        assertEquals(-1, playlist.mp3Index(-1));
        // The song id is still returned for a pair that has no catalogue entry.
        assertEquals(99, playlist.getIdAtIndex(1));
    }

    @Test
    public void uniqueIdsSplitIntoSongAndVersion() {
        // 30000000 × 100 + 5 gives 3000000005, which is above the int range, so unique ids are
        // longs.
        assertEquals(3000000005L, new PlaylistItem(30000000, 5).getUniqueId());
        PlaylistItem item = new PlaylistItem(3000000005L);
        assertEquals(30000000, item.songId);
        assertEquals(5, item.versionId);
        // 12 × 100 + 3 gives 1203.
        assertEquals(1203L, song(12, 3).getUniqueId());
        assertEquals(12, MP3ListItem.songIdFromUniqueId(1203L));
        assertEquals(3, MP3ListItem.versionIdFromUniqueId(1203L));
    }

    @Test
    public void versionCodesAndTheCachePath() {
        assertEquals("M", song(12, 5).getVersionCode());
        assertEquals("O", song(12, 9).getVersionCode());
        // Version 0 has an empty code.
        assertEquals("", song(12, 0).getVersionCode());
        assertEquals(7, MP3ListItem.versionIdFromCode("O"));
        assertEquals(2, MP3ListItem.versionIdFromCode("S"));
        // An unknown code maps to -1.
        assertEquals(-1, MP3ListItem.versionIdFromCode("X"));

        Helper helper = new Helper(RuntimeEnvironment.getApplication());
        // Without a saved setting, files go to the app's external Downloads directory.
        String root = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The file name joins the song id, the version and the 1500 passed as the seventh argument
        // of song().
        assertEquals(root + "/12_3_1500.mp3", song(12, 3).getCachePath(() -> helper));
        // A downloadFileSavePath stored in the session replaces the default directory.
        helper.getSession().putString("downloadFileSavePath", "/sdcard/songs");
        assertEquals("/sdcard/songs/12_3_1500.mp3", song(12, 3).getCachePath(() -> helper));
    }
}
