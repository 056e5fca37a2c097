/*
 * Robolectric tests build SettingsActivity directly, or from the intent MainActivity starts, and
 * check that its switches write booleans into the Session reached through settings.helper. The
 * "hackable" extra lets a run of taps reveal the English-songs row, and the next MainActivity
 * launch then receives one more song. A storage choice writes a new download path, and
 * MainActivity answers the settings result by rescanning its downloads.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.app;
import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.latestDialog;
import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * The "hackable" extra decides whether the hidden tap sequence is accepted.
     */
    private static SettingsActivity open(boolean hackable) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class)
                .putExtra("hackable", hackable)).setup().get();
    }

    @Test
    public void switchesWriteTheirPreferences() {
        SettingsActivity settings = open(false);
        Switch auto = (Switch) settings.findViewById(R.id.switch_auto_download);
        Switch newest = (Switch) settings.findViewById(R.id.switch_only_newest);
        // The newest-only switch is usable only while auto-download is on.
        assertFalse(newest.isEnabled());
        auto.performClick();
        assertTrue(settings.helper.getSession().getBoolean("enableAutoDownload", false));
        assertTrue(newest.isEnabled());
        newest.performClick();
        assertTrue(settings.helper.getSession().getBoolean("autoDownloadNewestOnly", false));
        auto.performClick();
        assertFalse(newest.isEnabled());
        // The English-songs row stays hidden until the sequence below has been tapped.
        assertEquals(View.GONE, settings.findViewById(R.id.linear_layout_english_mp3).getVisibility());
        assertEquals("v1.0", ((TextView) settings.findViewById(R.id.versionCode)).getText().toString());
    }

    @Test
    public void theHiddenSequenceShowsTheEnglishSongsRow() {
        SettingsActivity settings = open(true);
        View auto = settings.findViewById(R.id.switch_auto_download), newest = settings.findViewById(R.id.switch_only_newest);
        auto.performClick(); // on, so that newest-only can be toggled after the ten
        newest.performClick();
        // Ten taps, an even number, leave auto-download on again; the same holds for newest-only
        // after its ten taps.
        for (int i = 0; i < 10; i++) auto.performClick();
        for (int i = 0; i < 10; i++) newest.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linear_layout_english_mp3).getVisibility());
        settings.findViewById(R.id.switch_english_mp3).performClick();
        assertTrue(settings.helper.getSession().getBoolean("enableEnglishSongs", false));

        // Once its preference is set, the row and its footnote show even without the extra.
        SettingsActivity again = open(false); // stays shown, with its footnote
        assertEquals(View.VISIBLE, again.findViewById(R.id.linear_layout_english_mp3).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.englishMP3Footnote).getVisibility());

        MainActivity activity = host.launch(); // the next list has the English song
        // Twelve songs become thirteen once English songs are enabled.
        assertEquals(13, activity.mp3List.size());
    }

    @Test
    public void aNewStorageLocationIsWrittenAndTheDownloadsAreRescanned() throws Exception {
        File elsewhere = new File(app().getFilesDir(), "elsewhere");
        elsewhere.mkdirs();
        // An earlier download path is stored before launch, so the song's file is created under
        // it.
        new Session(app()).putString("downloadFileSavePath", elsewhere.getPath());
        MainActivity activity = host.launch();
        MP3ListItem song = host.song(12, 1);
        // An empty file and a completed mark stand for a finished download at the old location.
        new File(song.getCachePath(activity)).createNewFile();
        activity.setDownloadProgress(song, MainActivity.DOWNLOAD_PROGRESS_COMPLETE);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer entry 3 opens the settings for a result.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ((View) settings.findViewById(R.id.currentRootPath).getParent()).performClick(); // the storage row
        AlertDialog choice = latestDialog();
        String label = shadowOf(choice).getItems()[0].toString();
        // Each storage choice ends with its free space in brackets, in the form "(<size>B
        // available)".
        assertTrue(label, label.matches(".+\\(\\S+B available\\)"));
        shadowOf(choice).clickOnItem(0);
        clickButton(choice, DialogInterface.BUTTON_POSITIVE);
        String path = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Confirming the first choice stores the app's external Downloads folder as the new path.
        assertEquals(path, settings.helper.getSession().getString("downloadFileSavePath", ""));

        // Even a cancelled result makes the main screen rescan; the file sits under the old path,
        // so its progress returns to none.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        waitFor("the rescan", () -> activity.getDownloadProgress(song) == MainActivity.DOWNLOAD_PROGRESS_NONE);
    }
}
