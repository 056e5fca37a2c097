/*
 * Robolectric tests of MainActivity's albums page, driven through AppHost, which launches the app
 * against the local songbook server and runs the main looper until a condition holds. The first
 * test follows an album from its cover to AlbumDetailsListActivity, picks its music-only songs and
 * checks that the result becomes the playing list. The second checks that albums whose server
 * answer arrives after the page was left are fetched again on return. Each test uses its own host,
 * and tearDown shuts it down.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.findByText;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Destroys the activity and the service and drains the looper, so the next test starts
        // with nothing bound.
        host.shutdown();
    }

    @Test
    public void theAlbumsPageShowsCoversAndAnAlbumsSelectionBecomesThePlayingList() {
        MainActivity activity = host.launch();
        activity.setCurrentFragment(2);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // Waits for three laid-out children, not just the adapter, because the covers below are
        // reached by child index.
        waitFor("the albums", () -> grid.getAdapter() != null && grid.getChildCount() == 3);
        assertEquals("Evening", ((AlbumItem) grid.getAdapter().getItem(1)).getGridViewTitle());
        for (int i = 0; i < 3; i++) {
            ImageView cover = (ImageView) grid.getChildAt(i).findViewById(R.id.ItemIcon);
            // Covers arrive after the grid is shown, so each one is waited for until it is visible
            // with a drawable.
            waitFor("cover " + i, () -> cover.getVisibility() == View.VISIBLE && cover.getDrawable() != null);
        }

        grid.performItemClick(grid.getChildAt(0), 0, 0); // Morning Light: 12 and 15, sung and music only
        // Robolectric records the started activity instead of running it, so the details activity
        // is built by hand from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AlbumDetailsListActivity details = Robolectric.buildActivity(AlbumDetailsListActivity.class, started.intent).setup().get();
        // Four rows, which the comment above lists as two songs each with a sung and a music-only
        // version.
        assertEquals(4, details.adapter.getItemCount());
        Intent gone = new Intent(AppHost.app(), AlbumDetailsListActivity.class).putExtra("title", "Gone").putExtra("position", 3);
        // An intent naming an album that is not in the cached list yields an activity with no
        // rows.
        assertEquals(0, Robolectric.buildActivity(AlbumDetailsListActivity.class, gone).setup().get().adapter.getItemCount()); // not in the cached list
        shadowOf(details).clickMenuItem(R.id.select_music);
        findByText(details.findViewById(android.R.id.content), details.getString(R.string.play)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // Hands the details activity's result back to MainActivity, as the system would after it
        // finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        waitFor("the playing list", () -> !activity.progressDialog.isShowing());
        assertEquals("Morning Light (edited)", activity.currentPlaylist.getTitle());
        List<Long> ids = new ArrayList<>();
        for (PlaylistItem item : activity.currentPlaylist) ids.add(item.getUniqueId());
        // The playing list holds only the two selected songs, in this order.
        assertEquals(List.of(1205L, 1505L), ids);
        assertNotNull(AppHost.latestDialog()); // the offer to download them
    }

    /**
     * Unlike the first test, this waits only for the adapter, not for any rows.
     */
    private GridView albumsPage(MainActivity activity) {
        activity.setCurrentFragment(2);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        waitFor("the albums", () -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void albumsThatArriveAfterLeavingThePageAreAskedForAgain() throws Exception {
        MainActivity activity = host.launch();
        albumsPage(activity);
        // The new album list must reach the grid, which the final check sees as a fourth album.
        activity.helper.getSession().putBoolean("enableEnglishSongs", true); // the server's albums change
        activity.setCurrentFragment(0);
        activity.setCurrentFragment(2);
        GridView cached = (GridView) activity.findViewById(R.id.gridview);
        while (cached.getAdapter() == null) shadowOf(Looper.getMainLooper()).runOneTask(); // the cached albums, then the server is asked
        // Gives the background request time to finish and post its answer to the main looper,
        // which is not run meanwhile.
        Thread.sleep(1000); // its answer waits on the main thread
        activity.setCurrentFragment(0); // left before it is shown
        AppHost.idle();

        GridView grid = albumsPage(activity);
        // Passes only if returning to the page asks the server again, since the earlier answer ran
        // while the page was gone.
        waitFor("the new albums", () -> grid.getCount() == 4);
    }
}
