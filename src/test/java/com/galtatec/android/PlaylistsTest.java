/*
 * Robolectric tests drive the playlists tab of MainActivity through its ListView, overflow popups,
 * dialogs and EditPlaylistActivity, and check the playlists the activity holds afterwards. Every
 * test starts from setUp. It launches the app through AppHost, appends a custom playlist to
 * activity.playlists and switches to the playlists tab, so that playlist sits at row 9, directly
 * after My favourites at row 8. The helper openPopup brings a row on screen and taps its overflow
 * button, after which AppHost.choosePopupItem picks an entry by its text. As the assertions show,
 * ids join song and version, so song 12 version 1 reads 1201 and 790 version 1 reads 79001.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.ids;
import static com.galtatec.android.AppHost.centreIn;
import static com.galtatec.android.AppHost.choosePopupItem;
import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.drag;
import static com.galtatec.android.AppHost.frame;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.latestDialog;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The playlists page, with a custom playlist "Mine" (12 F, 15 S, 790 F) after My favourites. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Owns the launched app for one test; tearDown must shut it down so the next test starts
     * fresh.
     */
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = host.launch();
        // Built on the activity's own song list, so the added entries are resolved against the
        // songs that were launched.
        Playlist mine = new Playlist(activity.mp3List, "Mine", true);
        mine.add(12, 1);
        mine.add(15, 2);
        mine.add(790, 1);
        // The nine default playlists fill indexes 0 to 8, so this one lands at index 9, which
        // every test below uses.
        activity.playlists.add(mine);
        activity.saveCaches();
        // The caches are saved before the tab is shown, and frame() then lets the tab lay out so
        // that its ListView can be found.
        activity.setCurrentFragment(MainActivity.TAB_PLAYLISTS);
        frame();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void openPopup(int row) {
        // A ListView keeps child views only for rows on screen, so the row is scrolled into view
        // and laid out first.
        list.setSelection(row);
        frame();
        // Child indexes count from the first visible row: if rows 5 onwards are shown, row 9 is
        // child 4.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.OverflowButton).performClick();
    }

    @Test
    public void tappingAPlaylistMakesItThePlayingListAndAnEmptyOneOnlyShowsItsNotice() {
        // A null view is enough for the click listener, which only needs the position.
        list.performItemClick(null, 8, 8); // My favourites, empty
        idle();
        assertEquals(activity.getString(R.string.playlist_empty_dialog_title), shadowOf(latestDialog()).getTitle().toString());
        // The empty list only raises its notice and does not replace the playing list, which stays
        // empty.
        assertEquals(0, activity.currentPlaylist.size());

        list.performItemClick(null, 9, 9);
        // The playing list is only checked once the progress dialog has closed.
        waitFor("the playing list", () -> !activity.progressDialog.isShowing());
        assertEquals("Mine", activity.currentPlaylist.getTitle());
        assertEquals(List.of(1201L, 1502L, 79001L), ids(activity.currentPlaylist));
        // Choosing a list also moves the pager back to its first page.
        assertEquals(0, ((MyViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void thePopupEditsAPlaylistAndMyFavouritesHasNoRenameOrDelete() {
        openPopup(8);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // My favourites offers two entries, against the edit, rename, delete and share that the
        // custom row offers.
        assertEquals(2, popup.getMenu().size()); // edit and share only

        openPopup(9);
        choosePopupItem(activity.getString(R.string.playlist_popup_menu_option_edit));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The playlist's index in activity.playlists travels to the editor as the "index" extra.
        assertEquals(9, started.intent.getIntExtra("index", -1));
        // The editor is built from the very intent the main screen started, so it receives the
        // same index.
        EditPlaylistActivity edit = Robolectric.buildActivity(EditPlaylistActivity.class, started.intent).setup().get();
        latestDialog().dismiss(); // the hint
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.cardList);
        // The loop value is copied into a variable the lambda can capture; each of the three rows
        // must show its picture before dragging.
        for (int i = 0; i < 3; i++) {
            int row = i;
            waitFor("the picture of row " + row, () -> rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        }
        frame();
        // Both points are centres of icons, measured in the RecyclerView's coordinates so that
        // drag can replay them as touches there.
        float[] from = centreIn(rows, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.icon));
        float[] to = centreIn(rows, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon));
        drag(rows, from[0], from[1], to[0], to[1]);
        // Dragging row 2 onto row 0 moves 790 to the front: 1201, 1502, 79001 becomes 79001, 1201,
        // 1502.
        assertEquals(List.of(79001L, 1201L, 1502L), ids(edit.playlist));

        // The long click opens the action mode with row 1 (1201) selected; remove is then sent
        // straight to the mode's callback.
        rows.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        edit.adapter.mActionMode.onActionItemClicked(edit.adapter.activeActionMode, edit.adapter.activeActionMode.getMenu().findItem(R.id.action_remove));
        assertEquals(List.of(79001L, 1502L), ids(edit.playlist));
        shadowOf(edit).clickMenuItem(R.id.action_save_playlist);
        waitFor("the save", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The editor's result is passed back to the main screen by hand, which then reloads the
        // playlists asynchronously, hence the wait.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor("the reloaded playlists", () -> ids(activity.playlists.get(9)).equals(List.of(79001L, 1502L)));
    }

    @Test
    public void renameRefusesUsedAndEmptyTitles() {
        openPopup(9);
        choosePopupItem(activity.getString(R.string.playlist_popup_menu_option_rename));
        // "All songs" is one of the default titles, so it is refused as a duplicate.
        activity.renamePlaylistTitleInput.setText("All songs");
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.mp3_new_playlist_duplicated_title_hints), ShadowToast.getTextOfLatestToast());

        openPopup(9);
        choosePopupItem(activity.getString(R.string.playlist_popup_menu_option_rename));
        // A title made only of spaces counts as empty, and the title stays "Mine".
        activity.renamePlaylistTitleInput.setText("  ");
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.mp3_new_playlist_empty_title_hints), ShadowToast.getTextOfLatestToast());
        assertEquals("Mine", activity.playlists.get(9).getTitle());

        openPopup(9);
        choosePopupItem(activity.getString(R.string.playlist_popup_menu_option_rename));
        activity.renamePlaylistTitleInput.setText("Morning");
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Morning", activity.playlists.get(9).getTitle());
    }

    @Test
    public void deleteAfterConfirming() {
        openPopup(9);
        choosePopupItem(activity.getString(R.string.playlist_popup_menu_option_delete));
        AlertDialog confirm = latestDialog();
        assertEquals("Delete the playlist \"Mine\"?", shadowOf(confirm).getMessage().toString());
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        // With ten playlists before the delete, both the list and the adapter drop to nine.
        assertEquals(9, activity.playlists.size());
        assertEquals(9, list.getAdapter().getCount());
    }

    @Test
    public void shareSendsTheSongsOfAtMostFortySongs() {
        openPopup(9);
        choosePopupItem(activity.getString(R.string.share_overflow_button));
        String text = AppHost.sharedText(activity);
        // The text is a title line and then a link carrying the title and one number=letter pair
        // per song, each followed by an ampersand.
        assertEquals("Songbook - Mine\nhttp://www.songbook.example/player/share.php?title=Mine&12=F&15=S&790=F&", text);

        // Thirty-eight more songs bring the list from 3 to 41, one past the limit of forty.
        for (int id = 1; id <= 38; id++) activity.playlists.get(9).add(2000 + id, 1);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // forget what was started so far
        openPopup(9);
        choosePopupItem(activity.getString(R.string.share_overflow_button));
        idle();
        assertEquals(activity.getString(R.string.share_too_many_songs_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
