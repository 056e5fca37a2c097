/*
 * Sends ACTION_VIEW links to MainActivity, either at launch or as a new intent. A song link's path
 * is the title and its query pairs are song numbers with version codes; the asserts show song 12
 * code F as id 1201. An equalizer link has item=EQ and pairs of band frequency and gain. Valid
 * links replace the playing list or add a preset; the invalid ones checked leave both unchanged.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.ids;
import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.latestDialog;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer.PEQ;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Shared links that build a playing list or import an equalizer preset. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private void waitForPlayingList(MainActivity activity, String title) {
        // Waits for the title and for the loading dialog to close, so the list has been fully
        // built.
        waitFor("the playing list " + title, () -> title.equals(activity.currentPlaylist.getTitle()) && !activity.progressDialog.isShowing());
    }

    @Test
    public void aLinkBuildsThePlayingListAndOffersToSaveIt() {
        MainActivity activity = host.launch();
        // The path decodes to the title "Sunday set"; 15=S gives 1502, 790 without a code gives
        // 79001, and 1203=X gives nothing.
        host.controller.newIntent(link("http://www.songbook.example/Sunday%20set?12=F&15=S&790&1203=X&"));
        waitForPlayingList(activity, "Sunday set");
        assertEquals(List.of(1201L, 1502L, 79001L), ids(activity.currentPlaylist)); // code X is no version
        shadowOf(latestDialog()).clickOnItem(0); // download the songs, then the offer to save
        AlertDialog save = latestDialog();
        assertEquals(activity.getString(R.string.mp3_save_curl_playlist_dialog_title), shadowOf(save).getTitle().toString());
        clickButton(save, DialogInterface.BUTTON_POSITIVE);
        // The saved list ends up at index 9 of the playlists.
        assertEquals("Sunday set", activity.playlists.get(9).getTitle());
        assertEquals(List.of(1201L, 1502L, 79001L), ids(activity.playlists.get(9)));

        // A non-numeric key "abc" makes the whole link be rejected.
        host.controller.newIntent(link("http://www.songbook.example/Broken?12=F&abc&15"));
        AppHost.idle();
        assertEquals("Sunday set", activity.currentPlaylist.getTitle()); // nothing imported
    }

    @Test
    public void aLinkThatStartsTheAppIsAppliedToTheCachedList() {
        host.launch();
        // The first launch and shutdown leave a cached list for the next launch to build on.
        host.shutdown();
        MainActivity activity = host.launch(link("http://www.songbook.example/Two?108"));
        waitForPlayingList(activity, "Two");
        assertEquals(List.of(10801L, 10804L), ids(activity.currentPlaylist));
    }

    @Test
    public void anEqualizerLinkImportsAPreset() {
        MainActivity activity = host.launch();
        host.openAsPlayingList(activity.playlists.get(5)); // Allegro songs
        int presets = PEQ.presets.size();
        host.shutdown();
        // Relaunching with an equalizer link; each key is a band's centre frequency and each value
        // its gain.
        activity = host.launch(link("http://www.eq-share.example/Warm?item=EQ&31=1.5&63=2&125=0&250=-1&500=0&1000=0&2000=1&4000=2&8000=3&16000=-2.5&"));
        AppHost.idle();
        assertEquals(List.of(10801L, 10804L), ids(activity.currentPlaylist)); // an equalizer link keeps the playing list
        assertEquals(activity.getString(R.string.EQ_IMPORTED), ShadowToast.getTextOfLatestToast());
        assertEquals(presets + 1, PEQ.presets.size());
        // The imported preset goes in at index 1, after the user preset.
        assertEquals("Warm", PEQ.presets.get(1).title);
        assertArrayEquals(new double[] {1.5, 2, 0, -1, 0, 0, 1, 2, 3, -2.5}, PEQ.presets.get(1).gain, 0);
        assertArrayEquals(new double[] {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, PEQ.presets.get(1).centerFrequency, 0);

        // A non-numeric gain, and then eleven bands instead of ten; both links are refused.
        host.controller.newIntent(link("http://www.eq-share.example/Bad?item=EQ&31=loud"));
        host.controller.newIntent(link("http://www.eq-share.example/Long?item=EQ&1=0&2=0&3=0&4=0&5=0&6=0&7=0&8=0&9=0&10=0&11=0"));
        AppHost.idle();
        assertEquals(presets + 1, PEQ.presets.size()); // neither is imported
    }
}
