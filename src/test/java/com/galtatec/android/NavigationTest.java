/*
 * Checks the drawer's rows and the about screen. Rows 0 to 2 switch the pager's page and the
 * title, row 3 starts settings for a result, row 4 starts the about screen, and rows 5 to 7 open
 * web links. Settings gets a "hackable" extra that turns true only after the about screen has been
 * opened. The about screen loads its bundled page with no network and a remote page when Wi-Fi is
 * on.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's rows and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void drawerRowsOpenThePagesSettingsAboutAndTheWebLinks() {
        MainActivity activity = host.launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        MyViewPager pager = (MyViewPager) activity.findViewById(R.id.pager);
        String[] titles = activity.getResources().getStringArray(R.array.drawer_titles);
        // Going 2, 1, 0 from the start page 0 makes each click change the page.
        for (int page : new int[] {2, 1, 0}) {
            drawer.performItemClick(drawer.getChildAt(page), page, page);
            idle();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(titles[page], activity.getSupportActionBar().getTitle());
            // The clicked row also stays checked in the drawer.
            assertEquals(page, drawer.getCheckedItemPosition());
        }

        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        // Each read takes the recorded intent off the queue, so the next check sees only later
        // starts.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Before the about screen has been opened, the extra is false.
        assertEquals(false, settings.getBooleanExtra("hackable", true));
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        assertEquals(AboutusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(drawer.getChildAt(3), 3, 3); // after the about screen, settings may show its hidden row
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("hackable", false));

        String[] links = {"http://www.publisher.example", "https://www.facebook.com/publisherpage", "https://www.youtube.com/user/publisherchannel"};
        for (int i = 0; i < 3; i++) {
            // Rows 5, 6 and 7 map in order to the three links.
            drawer.performItemClick(drawer.getChildAt(5 + i), 5 + i, 5 + i);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }

    @Test
    public void theAboutScreenShowsTheBundledPageOffline() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info and Wi-Fi off, the about screen is offline and loads the
        // bundled asset.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a device without a mobile radio
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        WebView page = (WebView) about.findViewById(R.id.webview);
        assertEquals("file:///android_asset/aboutus.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(about.getString(R.string.drawer_item5), about.getSupportActionBar().getTitle());

        // With Wi-Fi on, a new about screen loads the remote page, asking for the white colour.
        AppHost.setWifi(true);
        about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        assertEquals("http://www.hymnapp.example/app/player_aboutus.php?color=white",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
