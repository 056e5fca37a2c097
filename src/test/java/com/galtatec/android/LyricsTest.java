/*
 * Opens the lyrics dialog from a row's popup while the first song of the Fast songs list plays,
 * then checks the HTML it loads, the font-size buttons and how it follows the playing song. While
 * sync is checked, the dialog moves to each new song; once it is unchecked, it stays on its song.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.choosePopupItem;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static String page(LyricsDialog dialog) {
        // The dialog's page is HTML loaded into the WebView, so its text is read from the last
        // data load.
        return shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theLyricsDialogShowsResizesAndFollowsThePlayingSong() throws Exception {
        MainActivity activity = host.launch();
        AppHost.setWifi(true);
        host.openAsPlayingList(activity.playlists.get(3)); // Fast songs: 12, 230 (no lyrics), 1203
        activity.serviceInterface.playAt(0);
        // Waits until the service reports play, so that song 12 is the playing song when the popup
        // opens.
        waitFor("song 12", () -> "play".equals(AppHost.lastPlaybackState()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_view_lyrics));

        LyricsDialog dialog = (LyricsDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.sync.isChecked()); // the popup's song is the playing one
        assertEquals("Glory in the Morning", shadowOf(dialog).getTitle().toString());
        // The page opens at 18 points.
        assertEquals("<font style='font-size:18pt' color=#33383A>Glory in the morning light,<br>we sing with all our might.</font>", page(dialog));
        dialog.findViewById(R.id.larger).performClick();
        dialog.findViewById(R.id.larger).performClick();
        dialog.findViewById(R.id.smaller).performClick();
        // Two larger steps and one smaller step give a net step from 18 to 19 points, so each step
        // is one point.
        assertTrue(page(dialog).startsWith("<font style='font-size:19pt'"));

        activity.serviceInterface.next();
        // With sync checked, the dialog follows the service to song 230, which has no lyrics.
        waitFor("the next song in the dialog", () -> dialog.songID == 230);
        assertTrue(page(dialog).contains(activity.getString(R.string.no_lyrics)));

        dialog.sync.setChecked(false);
        activity.serviceInterface.next();
        waitFor("song 1203", () -> host.service.currentPosition == 2 && "play".equals(AppHost.lastPlaybackState()));
        // With sync unchecked, the dialog stays on song 230 while the service moves on to position
        // 2.
        assertEquals(230, dialog.songID);
        dialog.findViewById(R.id.close).performClick();
        assertTrue(!dialog.isShowing());
    }
}
