/*
 * Launches MainActivity once and checks the first screen: eight drawer rows, a three-page pager on
 * page 0 with the first drawer title, the player's views, the search and edit menu items, and a
 * song list that is not empty.
 */
package com.galtatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void mainActivityOpensWithDrawerPagesPlayerAndSearch() {
        MainActivity activity = host.launch();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals(activity.getString(R.string.drawer_item5), drawer.getAdapter().getItem(4));
        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getResources().getStringArray(R.array.drawer_titles)[0], activity.getSupportActionBar().getTitle());

        // The slider view starts disabled.
        assertFalse(activity.findViewById(R.id.slider).isEnabled());
        assertNotNull(activity.findViewById(R.id.play_pause_button));
        assertNotNull(activity.findViewById(R.id.visualizerView));

        // The options menu as Robolectric recorded it, so its items can be looked up by id.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.searchMP3));
        assertNotNull(menu.findItem(R.id.edit_current_list));
        assertTrue(activity.mp3List.size() > 0);
    }
}
