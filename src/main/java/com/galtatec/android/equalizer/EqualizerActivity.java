/*
 * Lets the user shape a multi-band equalizer by dragging one dot per band over an EqualizerView,
 * and manage named presets. Touch handlers move the dots and flag changed bands in pendingUpdate.
 * A loop posted on a Handler runs every 100 ms, turns each flagged dot's position into a center
 * frequency and gain, and hands them to PEQ. redrawEqualizerFaders does the reverse, mapping PEQ's
 * current values back to dot positions, and determineScreenParams must run first so both mappings
 * use the laid-out bounds. The activity binds to PlayerService to read and set the active preset
 * and the enabled state, and presets can be cloned, deleted or shared as text.
 */
package com.galtatec.android.equalizer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.PEQ;
import com.galtatec.android.Helper;
import com.galtatec.android.PlayerService;
import com.galtatec.android.PlayerServiceInterface;
import com.galtatec.android.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class EqualizerActivity extends AppCompatActivity implements
        View.OnTouchListener, Runnable, AdapterView.OnItemClickListener {
    /**
     * Pixel insets of the fader area inside EqualizerView; EqualizerView.onDraw uses the same
     * values, so its grid lines and the dot bounds line up.
     */
    public static final int MARGIN_X = 50, MARGIN_Y = 50;
    private Helper helper;
    /**
     * One dot per band, found by the ids dot0, dot1 and so on in onCreate; its top-left getX/getY
     * is the band's state on screen.
     */
    private ImageView[] dots = new ImageView[PEQ.NUM_BAND];
    private Handler handler;
    private PlayerServiceInterface serviceInterface = null;
    /**
     * Set by moveDot and cleared by run, both only inside synchronized (pendingUpdate).
     */
    private boolean[] pendingUpdate = new boolean[PEQ.NUM_BAND];
    private EqualizerPresetListAdapter adapter;
    private ListView listView;
    private TextView textView;
    private EqualizerView equalizerView;
    /**
     * Limits for a dot's top-left corner in the parent's coordinates, recomputed by
     * determineScreenParams; x spans nine columns of bandWidth pixels.
     */
    private double minX, maxX, minY, maxY, bandWidth;
    private ServiceConnection serviceConnection;
    private int presetIndexBeforeChange;
    ArrayList<String> presetTitles;

    /**
     * Offset from the raw touch point to each dot's top-left, captured at ACTION_DOWN, so a drag
     * keeps the dot where it was gripped instead of jumping its corner to the finger.
     */
    private double xd[] = new double[PEQ.NUM_BAND], yd[] = new double[PEQ.NUM_BAND];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.equalizer_setting);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);

        helper = new Helper(this);

        // init view
        equalizerView = (EqualizerView) findViewById(R.id.view);
        equalizerView.setOnTouchListener(this);
        ViewTreeObserver vto = equalizerView.getViewTreeObserver();
        // Runs after every layout pass, so dots are placed once the view has real sizes and again
        // whenever it is laid out anew.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                redrawEqualizerFaders();
            }
        });

        // look up dot views
        for (int i = 0; i < PEQ.NUM_BAND; i++) {
            // The lookup is by name, so the layout must hold an ImageView for every id from dot0
            // to dot(NUM_BAND-1); otherwise dots[i] is null and setOnTouchListener throws.
            dots[i] = (ImageView) findViewById(
                    getResources().getIdentifier("dot" + i, "id", getPackageName()));
            dots[i].setOnTouchListener(this);

            // reset flag
            pendingUpdate[i] = false;
        }

        // setup preset list view
        presetTitles = new ArrayList<>();
        for (PEQ.Preset preset: PEQ.presets) {
            presetTitles.add(preset.title);
        }
        adapter = new EqualizerPresetListAdapter(this, presetTitles);
        adapter.setSelectedIndex(0); // preset at index 0 is always fixed characteristics (not user's)
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // init frequency + gain pop-up
        textView = (TextView) findViewById(R.id.values);
        textView.setVisibility(View.GONE);

        // init variables
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                helper.debug("[service interface] connected");
                // From here until onServiceDisconnected serviceInterface is non-null; calls
                // through it made before this point throw and land in the empty catch blocks.
                serviceInterface = PlayerServiceInterface.Stub.asInterface(service);

                try {
                    // select current equalizer preset
                    adapter.setSelectedIndex(serviceInterface.getEqualizerPreset());

                    // The toast below shows only when this call actually switched the equalizer
                    // from off to on, not when it was already enabled.
                    boolean enabledBeforehand = serviceInterface.isEqualizerEnabled();

                    serviceInterface.setEqualizerEnabled(true);
                    boolean enabled = serviceInterface.isEqualizerEnabled();

                    if (!enabledBeforehand && enabled) {
                        Toast.makeText(EqualizerActivity.this,
                                enabled? getString(R.string.EQ_on_toast):
                                         getString(R.string.EQ_off_toast),
                                Toast.LENGTH_LONG).show();
                    }

                    // Repositions the dots from PEQ's current values now that the service's preset
                    // has been selected.
                    redrawEqualizerFaders();
                } catch (Exception e) {
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                helper.debug("[service interface] disconnected");
                serviceInterface = null;
            }

        };
        bindService(new Intent(this, PlayerService.class), // bind to player service
                serviceConnection, Context.BIND_AUTO_CREATE);

        handler = new Handler();
        // Starts the polling loop; run() reposts itself, so the loop continues until onDestroy
        // clears the handler's queue.
        handler.postDelayed(this, 100); // every 100 milliseconds
    }

    @Override
    public void onDestroy() {
        // Drops the next run() and any pending half-second save from ACTION_UP, which would
        // otherwise fire after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        helper.releaseActivityReference();

        unbindService(serviceConnection);

        super.onDestroy();
    }

    /**
     * Applies dragged dots to PEQ. For a flagged band, band = floor((x - minX) / bandWidth) picks
     * a column, and the position inside that column interpolates linearly between
     * BAND_RANGES[band] and BAND_RANGES[band + 1]. y maps linearly from +12 dB at minY to -12 dB
     * at maxY. Example: minX 25, bandWidth 100 and x 275 give band 2 at its halfway point, so cf
     * lies midway between BAND_RANGES[2] and BAND_RANGES[3]; y in the middle of minY..maxY gives 0
     * dB.
     */
    @Override
    public void run() {
        synchronized (pendingUpdate) {
            for (int i = 0; i < PEQ.NUM_BAND; i++) {
                if (pendingUpdate[i]) {
                    pendingUpdate[i] = false;

                    double newX = dots[i].getX(),
                           newY = dots[i].getY();

                    int band = (int) Math.floor((newX - minX) / bandWidth);
                    
                    double cf;
                    // Columns at or past NUM_BAND are pinned to BAND_RANGES[9] rather than
                    // interpolated.
                    if (band >= PEQ.NUM_BAND) {
                        cf = PEQ.BAND_RANGES[9];
                    } else {
                        // The column edges are truncated to int, so the fraction below is measured
                        // against whole pixels.
                        int bandMinX = (int) (minX + band * bandWidth),
                                bandMaxX = (int) (bandMinX + bandWidth);
                        cf = PEQ.BAND_RANGES[band] + (PEQ.BAND_RANGES[band + 1] 
                                - PEQ.BAND_RANGES[band]) * 
                                ((float) (newX - bandMinX) / (bandMaxX - bandMinX));
                    }

                    double gain = 12 - 24 * ((newY - minY) / (float) (maxY - minY));
                    PEQ.setBandParameter(i, cf, gain);

                    // The readout is visible only while a dot is held, so it is refreshed here
                    // only during that drag.
                    if (textView.getVisibility() == View.VISIBLE) {
                        equalizerView.toggleGuidelines(
                                dots[i].getX() + dots[i].getWidth() / 2,
                                dots[i].getY() + dots[i].getHeight() / 2);
                        // Gain is shown to one decimal with an explicit plus sign, e.g. 3.46
                        // becomes "+3.5dB".
                        textView.setText(Math.round(cf) + "Hz, " +
                                (gain > 0 ? "+" : "") + Math.round(gain * 10) / 10f + "dB");
                        // Places the readout 100 px left of the dot, clamped to 0..maxX-300; e.g.
                        // a dot at x 60 gives max(0, min(maxX-300, -40)) = 0.
                        textView.setPadding((int) Math.max(0, Math.min(maxX - 300,
                                dots[i].getX() - 100)), 0, 0, 0);
                    }
                }
            }
        }

        if (handler != null) {
            handler.postDelayed(this, 100); // every 100 milliseconds
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // onItemClick and the delete and release handlers call invalidateOptionsMenu, so this
        // choice is made again after each change of selection.
        if (adapter.getSelectedIndex() == 0) { // fixed preset
            inflater.inflate(R.menu.eq_no_delete, menu);
        } else {
            inflater.inflate(R.menu.eq, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // option menu home button
            finish();

        } else if (item.getItemId() == R.id.eq_save) {
            // The dialog's text field supplies the new preset's title, trimmed; an empty title is
            // passed on as is.
            final EditText input = new EditText(this);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle(getString(R.string.new_eq_preset_dialog_title));
            dialog.setMessage(getString(R.string.new_eq_preset_dialog_message));
            dialog.setView(input);

            dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String title = input.getText().toString().trim();

                    int index = adapter.getSelectedIndex();
                    // The returned index is used below as the copy's position in PEQ.presets, both
                    // in the list and in the service.
                    int newPresetIndex = PEQ.clonePreset(EqualizerActivity.this, index, title);

                    // resume titles in preset list
                    presetTitles.clear();
                    for (PEQ.Preset preset: PEQ.presets) {
                        presetTitles.add(preset.title);
                    }

                    // select new preset i.e. cloned preset, in the service too, as the presets
                    // after it moved down a row
                    try {
                        serviceInterface.setEqualizerPreset(newPresetIndex);
                    } catch (Exception e) {
                    }
                    adapter.setSelectedIndex(newPresetIndex);
                }

            });

            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.show();

        } else if (item.getItemId() == R.id.eq_delete) {
            // Final so the confirm listener can use it; it holds the selection at the moment the
            // menu item was tapped.
            final int index = adapter.getSelectedIndex();
            String title = adapter.getItem(index);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getString(R.string.eq_preset_confirm_delete_title));
            alertDialog.setMessage(
                    getString(R.string.eq_preset_confirm_delete_message).replace("name", title));

            alertDialog.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The service is switched to preset 0 before deleting, so it is not
                            // left on the index being removed; if that call throws, nothing is
                            // deleted and the list is unchanged.
                            try {
                                // revert back to fixed preset
                                serviceInterface.setEqualizerPreset(0);

                                // delete preset at index
                                PEQ.deletePreset(EqualizerActivity.this, index);

                                // resume titles in preset list
                                presetTitles.clear();
                                for (PEQ.Preset preset: PEQ.presets) {
                                    presetTitles.add(preset.title);
                                }

                                // select new preset i.e. fixed preset
                                adapter.setSelectedIndex(0);
                                invalidateOptionsMenu(); // hide delete
                            } catch (Exception e) {
                            }
                        }

                    });

            alertDialog.setNegativeButton(getString(R.string.cancel), null);
            alertDialog.show();

        } else if (item.getItemId() == R.id.eq_share) {
            PEQ.Preset preset = PEQ.presets.get(adapter.getSelectedIndex());
            String query = "";

            // Produces one "frequency=gain&" pair per band with gain to one decimal, e.g. 1000 Hz
            // at +3.5 dB gives "1000=3.5&" in any locale; the string keeps a trailing '&'.
            for (int band = 0; band < preset.centerFrequency.length; band++) {
                query += String.format(Locale.US, "%d=%.1f&", (int) preset.centerFrequency[band], preset.gain[band]);
            }

            shareSetting(preset.title, query);
        }

        return true;
    }

    /**
     * Builds a plain-text share whose subject is the raw title and whose body is a heading line
     * plus a share URL: the title parameter is URL-encoded and followed by the band query. If
     * encoding fails, the raw title goes into the URL instead. E.g. "Bass Boost" is encoded as
     * "Bass+Boost".
     */
    private void shareSetting(String title, String query) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        String encodedTitle = title;
        try {
            encodedTitle = URLEncoder.encode(title, "UTF-8");
        } catch (Exception e) {

        }

        String content = getString(R.string.share_eq_title) + " - " + title + "\n" +
                "http://www.eq-share.example/player/share.php?item=EQ&";
        content += "title=" + encodedTitle + "&" + query;

        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(share, getString(R.string.share_intent_title)));
    }

    /**
     * Turns the equalizer off in the service and closes the screen, closing it even if the call
     * fails.
     */
    public void onClickDisableEQ(View view) {
        try {
            serviceInterface.setEqualizerEnabled(false); // disable equalizer
        } catch (Exception e) {
        }

        finish();
    }

    /**
     * The adapter selection and faders change only if the service accepts the preset; the menu is
     * refreshed either way.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1,
                            final int position, long arg3) {

        helper.debug("resume equalizer preset: " + position);

        try {
            serviceInterface.setEqualizerPreset(position);
            adapter.setSelectedIndex(position);
            redrawEqualizerFaders();

        } catch (Exception e) {
            e.printStackTrace();
            helper.debug(e.getMessage());
        }

        invalidateOptionsMenu(); // show delete option or not
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw screen coordinates; only their change from the ACTION_DOWN point matters, because
        // xd/yd already hold the offset to each dot.
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                int i;

                // Offsets are recorded for every dot, not just a touched one, because a touch on
                // the empty view drags all dots together.
                for (i = 0; i < PEQ.NUM_BAND; i++) {
                    xd[i] = X - dots[i].getX();
                    yd[i] = Y - dots[i].getY();
                }

                // Bounds are refreshed at each press, so moveDot clamps against the current
                // layout.
                determineScreenParams();

                // When the press lands on a dot, show the crosshair through its center and that
                // band's current frequency and gain from PEQ.
                for (i = 0; i < PEQ.NUM_BAND; i++) {
                    if (view == dots[i]) {
                        equalizerView.toggleGuidelines(
                                dots[i].getX() + dots[i].getWidth() / 2,
                                dots[i].getY() + dots[i].getHeight() / 2);
                        textView.setText(Math.round(PEQ.centerFrequency[i]) + "Hz, " +
                                (PEQ.gain[i] > 0 ? "+" : "") + Math.round(PEQ.gain[i] * 10) / 10f + "dB");
                        textView.setPadding((int) Math.max(0, Math.min(maxX - 300,
                                dots[i].getX() - 100)), 0, 0, 0);
                        textView.setVisibility(View.VISIBLE);

                        break;
                    }
                }
                break;
            // Releasing ends a drag by hiding the readout and, through the negative x, the
            // crosshair.
            case MotionEvent.ACTION_UP:
                textView.setVisibility(View.GONE);
                equalizerView.toggleGuidelines(-1, -1);

                // save presets and select the preset at index 0
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // With run() polling every 100 ms, the 500 ms delay gives it time
                                // to push the last flagged band into PEQ before presets are
                                // written.
                                PEQ.savePresets(EqualizerActivity.this);

                                adapter.setSelectedIndex(0);
                                invalidateOptionsMenu(); // hide delete
                                listView.smoothScrollToPosition(0);
                                try {
                                    serviceInterface.setEqualizerPreset(0);
                                } catch (Exception e) {

                                }
                            }

                        });
                    }

                }, 500); // delay 1/2s

                break;
            case MotionEvent.ACTION_MOVE:
                ImageView dot = null;

                for (i = 0; i < PEQ.NUM_BAND; i++) {
                    if (view == dots[i]) {
                        dot = dots[i];
                        break;
                    }
                }

                if (dot == null) { // touched screen but didn't grip any dot
                    for (i = 0; i < PEQ.NUM_BAND; i++) {
                        // fixX true keeps every dot's x, so the whole curve shifts up or down by
                        // the finger's vertical travel, each dot clamped on its own.
                        moveDot(i, new Point(X, Y), true);
                    }
                } else if (i < PEQ.NUM_BAND) {
                    moveDot(i, new Point(X, Y), false);
                }

                // The curve is redrawn on every move, while PEQ itself is updated later by run().
                equalizerView.updateFrequencyCurve(dots);
        }

        return true;
    }

    /**
     * Bounds are for a dot's top-left corner in the parent's coordinates; half a dot is subtracted
     * so the dot's center sits on the margin line. bandWidth uses int division before widening,
     * e.g. a 1000 px wide view gives (1000 - 100) / 9 = 100, so maxX = minX + 900.
     */
    public void determineScreenParams() {
        minX = equalizerView.getLeft() + MARGIN_X - dots[0].getWidth() / 2;
        minY = equalizerView.getTop() + MARGIN_Y - dots[0].getHeight() / 2;
        maxY = minY + equalizerView.getHeight() - MARGIN_Y * 2;
        bandWidth = (equalizerView.getWidth() - MARGIN_X * 2) / 9;
        maxX = minX + bandWidth * 9;
    }

    /**
     * Moves dot i to follow cp using the ACTION_DOWN offsets, clamps it into minX..maxX and
     * minY..maxY, and flags the band for run(). The dots at indices 0 and 9, and every dot when
     * fixX is set, keep their x and move only vertically.
     */
    public void moveDot(int i, Point cp, boolean fixX) {
        double newX;
        if (i == 0 || i == 9 || fixX) {
            newX = dots[i].getX();
        } else if (fixX) {
            newX = dots[i].getX();
        } else {
            newX = cp.x - xd[i];
        }

        if (newX < minX) {
            newX = minX;
        } else if (newX > maxX) {
            newX = maxX;
        }

        double newY = cp.y - yd[i];
        if (newY < minY) {
            newY = minY;
        } else if (newY > maxY) {
            newY = maxY;
        }

        dots[i].setX((float) newX);
        dots[i].setY((float) newY);

        // Sets the flag under the same lock run() holds while it scans and clears the flags.
        synchronized (pendingUpdate) {
            pendingUpdate[i] = true;
        }
    }

    /**
     * Inverse of run(): places each dot from PEQ.centerFrequency and PEQ.gain. The column is the
     * first whose upper edge BAND_RANGES[band + 1] exceeds the frequency, with a linear position
     * inside it. y puts +12 dB at minY, 0 dB midway and -12 dB at maxY; e.g. a gain of +6 gives y
     * = minY + (maxY - minY) * 0.25.
     */
    public void redrawEqualizerFaders() {
        determineScreenParams();

        for (int i = 0; i < PEQ.NUM_BAND; i++) {
            int band;
            for (band = 0; band <= PEQ.NUM_BAND; band++) {
                if (PEQ.centerFrequency[i] < PEQ.BAND_RANGES[band + 1]) {
                    break;
                }
            }

            double x = minX + bandWidth * band + bandWidth * (PEQ.centerFrequency[i]
                    - PEQ.BAND_RANGES[band]) / (PEQ.BAND_RANGES[band + 1]
                    - PEQ.BAND_RANGES[band]);
            double y = minY + ((maxY - minY) * (1- PEQ.gain[i] / 12)) / 2;
            dots[i].setX((float) x);
            dots[i].setY((float) y);
        }

        equalizerView.updateFrequencyCurve(dots);
    }

}
