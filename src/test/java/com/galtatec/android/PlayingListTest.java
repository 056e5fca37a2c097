/*
 * Tests the playing-list page of MainActivity over playlist index 1. It covers dragging rows, the
 * edit hint dialog, the multi-select actions, the pager lock while selecting, and the menu actions
 * that save, clear and share the list. Each change is checked on activity.currentPlaylist, and
 * where the list is saved, also on the copy serialized to current_playing_list.dat, which is
 * polled because it may appear later. The last test checks that removing a row above the playing
 * song keeps the service, the list and the adapter on that same song.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.centreIn;
import static com.galtatec.android.AppHost.choosePopupItem;
import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.drag;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.latestDialog;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

/** The playing list page over "All recordings" (12 songs). */
@RunWith(RobolectricTestRunner.class)
public class PlayingListTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = host.launch();
        host.openAsPlayingList(activity.playlists.get(1));
        list = (RecyclerView) activity.findViewById(R.id.cardList);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * The adapter holds the multi-select state: its action mode, its callback and the playing
     * position.
     */
    private PlayerListAdapter adapter() {
        return (PlayerListAdapter) list.getAdapter();
    }

    /**
     * Lays out a frame first so that a view holder exists for the position before it is looked up.
     */
    private View row(int position) {
        AppHost.frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void chooseAction(int id) {
        // Calls the action-mode callback directly with the item from the active mode's menu, as a
        // toolbar tap would, then idles so its work finishes.
        adapter().mActionMode.onActionItemClicked(adapter().activeActionMode, adapter().activeActionMode.getMenu().findItem(id));
        idle();
    }

    /** Waits until current_playing_list.dat holds a list that passes the check. */
    private void waitForSaved(String what, Predicate<Playlist> check) {
        waitFor(what, () -> {
            // The file is opened anew on each poll, so a later write is picked up.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), "current_playing_list.dat")))) {
                return check.test((Playlist) in.readObject());
            } catch (Exception e) {
                return false; // not written yet
            }
        });
    }

    private void dragRow(int from, int to) {
        for (int i : new int[] {from, to}) { // the handle shows once its picture is loaded
            waitFor("the picture of row " + i, () -> row(i).findViewById(R.id.icon).getVisibility() == View.VISIBLE);
        }
        // Lays out once more after the wait, so both rows are measured from the same layout.
        row(from);
        // The drag runs from the centre of the source row's handle to the centre of the target
        // row's handle.
        float[] start = centreIn(list, row(from).findViewById(R.id.icon));
        float[] end = centreIn(list, row(to).findViewById(R.id.icon));
        drag(list, start[0], start[1], end[0], end[1]);
    }

    @Test
    public void editShowsTheHintOnceAndDraggingMovesSongsOnlyInMultiSelect() throws Exception {
        // Outside multi-select, a drag only shows the hint toast and leaves the order unchanged.
        dragRow(0, 2);
        assertEquals(activity.getString(R.string.hint_moving_playing_item), ShadowToast.getTextOfLatestToast());
        assertEquals(1201, activity.currentPlaylist.get(0).getUniqueId());

        shadowOf(activity).clickMenuItem(R.id.edit_current_list);
        AlertDialog hint = latestDialog();
        // Accepting the hint enters multi-select, where dragging reorders the list.
        clickButton(hint, DialogInterface.BUTTON_POSITIVE);
        dragRow(0, 2);
        assertEquals(1205, activity.currentPlaylist.get(0).getUniqueId());
        assertEquals(1201, activity.currentPlaylist.get(2).getUniqueId());
        // The new order must also reach the saved file.
        waitForSaved("the saved order", saved -> saved.get(2).getUniqueId() == 1201);

        adapter().activeActionMode.finish();
        shadowOf(activity).clickMenuItem(R.id.edit_current_list);
        assertSame(hint, latestDialog()); // acknowledged once, not shown again
    }

    @Test
    public void thePagerDoesNotSwipeDuringMultiSelect() {
        View pager = activity.findViewById(R.id.pager);
        int w = pager.getWidth(), h = pager.getHeight();
        // A long click selects row 0 and turns on multi-select.
        row(0).performLongClick();
        // The drag swipes from right to left across the middle of the pager.
        drag(pager, w * 0.9f, h / 2f, w * 0.1f, h / 2f);
        assertEquals(0, ((MyViewPager) pager).getCurrentItem());
        adapter().activeActionMode.finish();
        drag(pager, w * 0.9f, h / 2f, w * 0.1f, h / 2f);
        // Once the action mode finishes, the same swipe moves to the second page.
        assertEquals(1, ((MyViewPager) pager).getCurrentItem());
    }

    @Test
    public void multiSelectRemovesAddsToAPlaylistAndDeletesFiles() throws Exception {
        row(0).performLongClick();
        // In multi-select, a plain click adds row 1 to the selection.
        row(1).performClick();
        chooseAction(R.id.action_remove);
        // Twelve songs less the two selected leaves ten.
        assertEquals(10, activity.currentPlaylist.size());
        assertEquals(1502, activity.currentPlaylist.get(0).getUniqueId());
        waitForSaved("the saved list", saved -> saved.size() == 10);

        row(0).performLongClick();
        chooseAction(R.id.action_add_to_playlist);
        Dialog selection = ShadowDialog.getLatestDialog();
        ListView playlists = (ListView) selection.findViewById(android.R.id.list);
        playlists.getChildAt(0).findViewById(R.id.checkbox).performClick(); // My favourites
        // Ticking the box adds the song to the playlist at once, before Done is pressed.
        assertTrue(activity.playlists.get(8).containsUniqueID(1502));
        selection.findViewById(R.id.done).performClick();
        // Done closes the dialog and also ends multi-select.
        assertFalse(adapter().isEnabledMultiSelection());

        MP3ListItem song = activity.currentPlaylist.getMP3ListItem(0);
        // The song is downloaded first so that there is a file to delete.
        host.download(song);
        row(0).performLongClick();
        chooseAction(R.id.action_delete_mp3);
        // Deleting happens only after the confirmation dialog is accepted.
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(song.getCachePath(activity)).exists());
    }

    @Test
    public void clearSaveAsNewOverwriteAndShare() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.save_current_list);
        AlertDialog choice = latestDialog();
        assertEquals(2, choice.getListView().getCount()); // My favourites, then "new"
        // Choosing "new" and accepting opens a dialog that asks for the name.
        shadowOf(choice).clickOnItem(1);
        clickButton(choice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog name = latestDialog();
        ((EditText) shadowOf(name).getView()).setText("Evening set");
        clickButton(name, DialogInterface.BUTTON_POSITIVE);
        // The new playlist takes index 9 and copies all twelve songs.
        assertEquals("Evening set", activity.playlists.get(9).getTitle());
        assertEquals(12, activity.playlists.get(9).size());

        shadowOf(activity).clickMenuItem(R.id.clear_current_list);
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.currentPlaylist.size());
        // Clearing the list also resets its title to the default one.
        assertEquals(activity.getString(R.string.DEFAULT_PLAYLIST_TITLE_PLAYING), activity.currentPlaylist.getTitle());
        waitForSaved("the saved empty list", saved -> saved.isEmpty());

        // Adds song 790, version 1, directly to the model so that the list holds one song.
        activity.currentPlaylist.add(790, 1);
        shadowOf(activity).clickMenuItem(R.id.save_current_list);
        choice = latestDialog();
        shadowOf(choice).clickOnItem(1); // Evening set
        clickButton(choice, DialogInterface.BUTTON_POSITIVE);
        // Overwriting replaces the contents of the chosen playlist instead of appending to it.
        assertEquals(1, activity.playlists.get(9).size());

        shadowOf(activity).clickMenuItem(R.id.share_current_list);
        String text = AppHost.sharedText(activity);
        // The shared text ends with a query built from the title and the one song.
        assertTrue(text, text.endsWith("share.php?title=Playing+list&790=F&"));
    }

    @Test
    public void removingAnEarlierSongKeepsTheServiceOnThePlayingSong() throws Exception {
        // Wi-Fi lets song 5 stream without a download.
        AppHost.setWifi(true);
        activity.serviceInterface.playAt(5);
        waitFor("song 5", () -> "play".equals(AppHost.lastPlaybackState()));
        row(2).findViewById(R.id.OverflowButton).performClick();
        choosePopupItem(activity.getString(R.string.mp3_popup_menu_option_remove_from_current));
        // Removing row 2, which sits above the playing song, shifts that song from position 5 to
        // 4, and the service reloads to follow it.
        waitFor("the service's reload", () -> host.service.currentPosition == 4);
        idle();
        assertEquals(4, host.service.currentPosition);
        // The list, the service's current song and the adapter's highlight all agree on position 4
        // and unique id 10804.
        assertEquals(10804, activity.currentPlaylist.get(4).getUniqueId());
        assertEquals(10804, host.service.currentMP3.getUniqueId());
        assertEquals(4, adapter().playingPosition);
    }
}
