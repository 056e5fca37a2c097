/*
 * Tests EqualizerActivity as MainActivity's EQ button starts it: setUp sets the service's preset
 * to 2, clicks the button, and builds the equalizer activity from the started intent, so every
 * test begins with that screen open. Results are checked on both sides: the service interface's
 * preset and on/off state, and the static PEQ gain array and preset list that the screen edits.
 * The preset must be set before the click, because the screen marks the service's preset when it
 * opens.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.clickButton;
import static com.galtatec.android.AppHost.findByText;
import static com.galtatec.android.AppHost.idle;
import static com.galtatec.android.AppHost.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galtatec.android.equalizer.EqualizerActivity;
import com.google.android.exoplayer.PEQ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** The equalizer screen, opened from the player panel's EQ button. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    private final AppHost host = new AppHost();
    private MainActivity activity;
    /**
     * Kept so that turningItOff can hand the result back to MainActivity for the same request.
     */
    private ShadowActivity.IntentForResult started;
    private EqualizerActivity eq;
    private ListView presets;

    @Before
    public void setUp() throws Exception {
        activity = host.launch();
        activity.serviceInterface.setEqualizerPreset(2);
        activity.findViewById(R.id.toggleEQ).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        eq = Robolectric.buildActivity(EqualizerActivity.class, started.intent).setup().get();
        // Runs the work the new screen posted, such as the on toast, before the tests read it.
        idle();
        presets = (ListView) eq.findViewById(R.id.list);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The menu that the action bar shows. */
    private Menu menu() {
        // Idles first, so a menu that the screen invalidated is rebuilt before it is read.
        idle();
        return ((Toolbar) eq.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Scrolls the row into view and draws a frame, then reads the colour of its view; getChildAt
     * counts only visible children, so row 5 with first visible row 2 is child 3.
     */
    private int background(int row) {
        presets.setSelection(row);
        AppHost.frame();
        return ((ColorDrawable) presets.getChildAt(row - presets.getFirstVisiblePosition()).getBackground()).getColor();
    }

    @Test
    public void openingItTurnsTheEqualizerOnAndMarksTheServicesPreset() throws Exception {
        assertTrue(activity.serviceInterface.isEqualizerEnabled());
        assertEquals(eq.getString(R.string.EQ_on_toast), ShadowToast.getTextOfLatestToast());
        // Only the selected row has the pressed colour; the others have colour 0.
        assertEquals(eq.getResources().getColor(R.color.cardview_pressed_color), background(2));
        assertEquals(0, background(3));

        // Clicking row 5 sets the service's preset to 5 and loads that preset's gains into
        // PEQ.gain.
        presets.performItemClick(null, 5, 5);
        assertEquals(5, activity.serviceInterface.getEqualizerPreset());
        assertArrayEquals(PEQ.presets.get(5).gain, PEQ.gain, 0);
        assertEquals(eq.getResources().getColor(R.color.cardview_pressed_color), background(5));
        assertNotNull(menu().findItem(R.id.eq_delete)); // a user's preset can be deleted, the fixed one not
    }

    @Test
    public void draggingADotChangesItsBandAndSavesTheUserPreset() throws Exception {
        View dot = eq.findViewById(R.id.dot3);
        // The centre of the dot, in its parent's coordinates.
        float x = dot.getX() + dot.getWidth() / 2f, y = dot.getY() + dot.getHeight() / 2f;
        double gainBefore = PEQ.gain[3];
        long down = SystemClock.uptimeMillis();
        dot.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Moving 40 pixels up raises the band's gain.
        dot.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the screen applies moved dots every 100 ms
        // The gain must have risen by more than 4 before the finger is lifted, so it was applied
        // while dragging.
        assertTrue(PEQ.gain[3] > gainBefore + 4);

        dot.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x, y - 40, 0));
        // After the finger is lifted, 600 ms lets the screen store the curve as preset 0 and
        // switch the service to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertArrayEquals(PEQ.gain, PEQ.presets.get(0).gain, 0);
        assertEquals(0, activity.serviceInterface.getEqualizerPreset());
        assertNull(menu().findItem(R.id.eq_delete)); // the fixed preset can't be deleted
        // Reloading from storage shows band 3's new gain was saved, not just kept in memory.
        PEQ.loadPresets(eq);
        assertEquals(PEQ.gain[3], PEQ.presets.get(0).gain[3], 0);
    }

    @Test
    public void saveAsDeleteAndShare() throws Exception {
        shadowOf(eq).clickMenuItem(R.id.eq_save);
        // Save-as asks for a name in a dialog whose view is the text field.
        AlertDialog name = latestDialog();
        ((EditText) shadowOf(name).getView()).setText("Mine");
        clickButton(name, DialogInterface.BUTTON_POSITIVE);
        // The copy is inserted at index 1, after preset 0.
        assertEquals("Mine", PEQ.presets.get(1).title);
        assertArrayEquals(PEQ.presets.get(3).gain, PEQ.presets.get(1).gain, 0); // a copy of the selected preset, Pop
        assertEquals("Mine", presets.getAdapter().getItem(1));
        assertEquals(1, activity.serviceInterface.getEqualizerPreset()); // the service applies the copy
        PEQ.loadPresets(eq);
        assertEquals("Mine", PEQ.presets.get(1).title); // kept in equalizerPresetsv2.dat

        // The German default uses decimal commas, so this checks that the gains in the link still
        // use points.
        Locale.setDefault(Locale.GERMANY); // the link keeps its decimal points
        shadowOf(eq).clickMenuItem(R.id.eq_share);
        String text = AppHost.sharedText(eq);
        assertEquals("Shared equalizer - Mine\nhttp://www.eq-share.example/player/share.php?item=EQ&title=Mine&"
                + "31=0.0&63=0.0&125=0.0&250=1.0&500=2.0&1000=2.0&2000=0.0&4000=1.0&8000=-1.0&16000=-0.5&", text); // Pop

        shadowOf(eq).clickMenuItem(R.id.eq_delete);
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // After the deletion, position 1 holds a different preset.
        assertFalse("Mine".equals(PEQ.presets.get(1).title));
        assertNull(menu().findItem(R.id.eq_delete)); // back on the fixed preset
    }

    @Test
    public void turningItOff() throws Exception {
        // The off button is found by its text within the content view.
        findByText(eq.findViewById(android.R.id.content), eq.getString(R.string.eq_off)).performClick();
        assertFalse(activity.serviceInterface.isEqualizerEnabled());
        assertTrue(eq.isFinishing());
        // Delivers result code 0 back to MainActivity, which shows the off toast and dims the EQ
        // button to 0.2.
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertEquals(activity.getString(R.string.EQ_off_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0.2f, activity.findViewById(R.id.toggleEQ).getAlpha(), 0);
    }
}
