/*
 * Robolectric tests cover MainActivity's search screen: the result list, its action-bar tabs, the
 * multi-select action mode, each song's overflow popup and the fast scroller. The helper search
 * opens the search view only when it is closed and then sets the query without submitting it, so
 * results follow the typed text. The tab helper switches the action-bar tab, shown reads the
 * adapter's item ids in order, row scrolls a position into view and returns its view, and
 * chooseAction calls the adapter's action-mode callback directly. Several steps reopen the search
 * between actions, because playing or saving lists closes it.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.choosePopupItem;
import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.frame;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.latestDialog;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Launches and shuts down the app around each test; its song and download helpers supply songs
     * and files.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private SearchResultListView results;

    @Before
    public void setUp() {
        activity = host.launch();
        results = (SearchResultListView) activity.findViewById(R.id.searchResultListView);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void search(String keyword) {
        // The menu item is clicked only while the search view is closed, so repeated calls reuse
        // an open view.
        if (!activity.isSearchViewOpening()) shadowOf(activity).clickMenuItem(R.id.searchMP3);
        // The second argument false leaves the query unsubmitted; the results react to the text
        // alone.
        activity.searchView.setQuery(keyword, false);
        frame();
    }

    private void tab(int index) {
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        frame();
    }

    private List<Long> shown() {
        List<Long> ids = new ArrayList<>();
        // Item ids use the same song-and-version form as the playlists, for example 1201 for 12
        // version 1.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) ids.add(results.getAdapter().getItemId(i));
        return ids;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition only finds laid-out rows, so the row is scrolled to and
        // framed first.
        results.scrollToPosition(position);
        frame();
        return results.findViewHolderForAdapterPosition(position).itemView;
    }

    private void chooseAction(int id) {
        SearchResultListAdapter adapter = (SearchResultListAdapter) results.getAdapter();
        // The mode's callback is called with the live action mode and the item from its own menu,
        // as a tap on that action would do; idle() then runs the resulting work.
        adapter.mMultiSelectMode.onActionItemClicked(adapter.activeActionMode, adapter.activeActionMode.getMenu().findItem(id));
        idle();
    }

    @Test
    public void theKeywordMatchesNumberTitleOrLyrics() {
        search("12");
        // "12" matches songs 12 and 1203, including 1203 version 6 as 120306.
        assertEquals(List.of(1201L, 1205L, 120306L), shown());
        search("Grace");
        assertEquals(List.of(23003L), shown());
        search("soul");
        assertEquals(List.of(1502L, 1505L), shown());
        // Typing a query shows the results layout in place of the main layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchResultLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void theTabsListAllDownloadedRecentAndMostPlayed() {
        MP3ListItem song = host.song(108, 1);
        host.download(song);
        PlaybackHistory history = new PlaybackHistory(app());
        // The history files are reloaded after each push and must agree with the in-memory copy
        // before the next play is recorded.
        for (long id : new long[] {79001, 79001, 1201}) { // one play at a time, as the player records them
            history.push(app(), id);
            waitFor("the history files", () -> new PlaybackHistory(app()).getPlayMost().equals(history.getPlayMost())
                    && new PlaybackHistory(app()).getPlayLast().equals(history.getPlayLast()));
        }

        search("");
        // An empty query lists all twelve songs.
        assertEquals(12, shown().size());
        tab(1);
        assertEquals(List.of(10801L), shown());
        tab(2);
        // The recent tab puts the latest play first; the most-played tab lists 79001, played
        // twice, ahead of 1201.
        assertEquals(List.of(1201L, 79001L), shown());
        tab(3);
        assertEquals(List.of(79001L, 1201L), shown());
    }

    @Test
    public void theResultActionModePlaysAddsAndDeletes() {
        AppHost.setWifi(true);
        search("");
        // The long click starts the selection, and a plain click while selecting adds a second
        // row.
        row(0).performLongClick(); // 12 F
        row(1).performClick(); // 12 M
        chooseAction(R.id.action_play);
        // Playback is asynchronous, so the test waits until the service reports position 0 and the
        // "play" state.
        waitFor("12 M playing", () -> host.service.currentPosition == 0 && "play".equals(AppHost.lastPlaybackState()));
        assertEquals(1205, activity.currentPlaylist.get(0).getUniqueId()); // the highest id comes first and plays
        assertEquals(1201, activity.currentPlaylist.get(1).getUniqueId());
        assertFalse(activity.isSearchViewOpening());

        search("");
        // Row 2 is 1502; adding it to the playing list puts it at index 2, after the two songs
        // played above.
        row(2).performLongClick();
        chooseAction(R.id.action_add_to_playing);
        assertEquals(1502, activity.currentPlaylist.get(2).getUniqueId());
        assertEquals(activity.getString(R.string.mp3_added_to_current_playing_list), ShadowToast.getTextOfLatestToast());

        search("");
        row(7).performLongClick(); // 790
        chooseAction(R.id.action_add_to_playlist);
        // Adding to a playlist opens a selection dialog; its new-playlist button then opens a name
        // dialog whose positive button creates "Picks" as the tenth list and adds the song to it.
        Dialog selection = ShadowDialog.getLatestDialog();
        selection.findViewById(R.id.playlist_new).performClick();
        AlertDialog name = latestDialog();
        ((EditText) shadowOf(name).getView()).setText("Picks");
        clickButton(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Picks", activity.playlists.get(9).getTitle());
        assertTrue(activity.playlists.get(9).containsUniqueID(79001));
        selection.findViewById(R.id.done).performClick();

        MP3ListItem song = host.song(790, 1);
        // The song is downloaded first, so deleting it has a cache file to remove.
        host.download(song);
        search("");
        row(7).performLongClick();
        chooseAction(R.id.action_delete_mp3);
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(song.getCachePath(activity)).exists());
    }

    @Test
    public void theSongPopupAddsDownloadsSharesAndPlays() {
        AppHost.setWifi(true);
        activity.setCurrentFragment(MainActivity.TAB_PLAYLISTS); // a song's share stays a song's share here
        // "Quiet" matches two results: 1502 at row 0 and 1505 at row 1.
        search("Quiet");
        row(0).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_add_to_current));
        assertEquals(1502, activity.currentPlaylist.get(0).getUniqueId());
        assertFalse(activity.isSearchViewOpening()); // saving the lists closes the search

        search("Quiet");
        row(0).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_add_to_playlist));
        AlertDialog choose = latestDialog();
        // Ticking My favourites adds the song at once, before the dialog is closed.
        shadowOf(choose).clickOnItem(0); // My favourites
        assertTrue(activity.playlists.get(8).containsUniqueID(1502));
        // The dialog's positive button starts a new playlist rather than confirming the ticks.
        clickButton(choose, DialogInterface.BUTTON_POSITIVE); // a new playlist
        AlertDialog name = latestDialog();
        ((EditText) shadowOf(name).getView()).setText("Solo");
        clickButton(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Solo", activity.playlists.get(9).getTitle());
        assertTrue(activity.playlists.get(9).containsUniqueID(1502));

        search("Quiet");
        row(0).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_download_mp3));
        MP3ListItem song = host.song(15, 2);
        // The download runs in the background and is complete once the cache file for 15 version 2
        // exists.
        waitFor("the download", () -> new File(song.getCachePath(activity)).exists());

        search("Quiet");
        row(0).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.share_overflow_button));
        String text = AppHost.sharedText(activity);
        // Unlike a playlist's share, a single song's link ends without an ampersand, and the space
        // in the title is written as '+'.
        assertEquals("Songbook - Quiet Waters\nhttp://www.songbook.example/player/share.php?title=Quiet+Waters&15=S", text);

        search("Quiet");
        row(1).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.action_play));
        // Playing row 1 puts 1505 at index 1 of the playing list and starts it there.
        waitFor("15 M playing", () -> host.service.currentPosition == 1 && "play".equals(AppHost.lastPlaybackState()));
        assertEquals(1505, activity.currentPlaylist.get(1).getUniqueId());
    }

    @Test
    public void theFastScrollerShowsTheSectionOfThePositionItIsDraggedTo() {
        search("");
        View scroller = activity.findViewById(R.id.fast_scroller2);
        MP3SectionTitleIndicator indicator = (MP3SectionTitleIndicator) activity.findViewById(R.id.fast_scroller_section_title_popup2);
        long down = SystemClock.uptimeMillis();
        // Touches run down the middle of the scroller; the vertical coordinate picks the list
        // position.
        float x = scroller.getWidth() / 2f;
        scroller.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, scroller.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("二百", indicator.getText().toString()); // position 6 of 12: song 230
        scroller.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, scroller.getHeight(), 0));
        // Dragging to the bottom edge selects the last song.
        assertEquals("舊歌", indicator.getText().toString()); // the last song, -5
        frame();
        // After a frame the list has scrolled along with the drag, so its last row, 11, is
        // visible.
        assertEquals(11, ((android.support.v7.widget.LinearLayoutManager) results.getLayoutManager()).findLastVisibleItemPosition());
        scroller.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, scroller.getHeight(), 0));
        // Lifting the finger hides the indicator as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }
}
