/*
 * Tests cover PEQ's list of equalizer presets, its saving to a private file and the values it
 * configures in the native "DSP" library. The two native methods read back the bandwidth and
 * bypass state that PEQ has set there. setUp loads the library before any native call and then
 * loads the presets. Preset 0 holds the live bands when saved, and the other presets shift index
 * as presets are cloned, deleted or added.
 */
package com.google.android.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PeqTest {
    /**
     * The ten standard centre frequencies in hertz, here used for the imported preset.
     */
    private static final double[] STANDARD = {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    private Context context;

    /**
     * Returns the bandwidth configured for one band; the assertions compare it with octave values.
     */
    private static native double configuredBandwidth(int band);

    private static native int configuredBypass();

    @Before
    public void setUp() {
        System.loadLibrary("DSP");
        context = RuntimeEnvironment.getApplication();
        PEQ.loadPresets(context);
    }

    @Test
    public void theDefaultPresetsReplaceAMissingOrUnreadableFile() throws Exception {
        // The loaded list holds ten presets, the user preset first.
        assertEquals(10, PEQ.presets.size());
        assertEquals("用戶自定義", PEQ.presets.get(0).title);
        assertEquals("平衡", PEQ.presets.get(9).title);
        PEQ.presets.remove(9);
        // The saved file is overwritten with text that cannot be read as a preset list.
        try (FileOutputStream out = context.openFileOutput(PEQ.PEQ_PRESET_FILENAME, Context.MODE_PRIVATE)) {
            out.write("not a preset list".getBytes());
        }
        PEQ.loadPresets(context);
        // Loading falls back to the ten defaults, even though only nine were left in memory.
        assertEquals(10, PEQ.presets.size());
    }

    @Test
    public void savingKeepsTheLiveBandsInTheUserPresetAndCloneDeleteAndAddChangeTheList() {
        PEQ.applyPreset(2);
        PEQ.setBandParameter(4, 700, -3);
        // Saving copies the live bands into preset 0, so the change to band 4 survives a reload,
        // while preset 2 keeps its own gains.
        PEQ.savePresets(context);
        PEQ.loadPresets(context);
        assertEquals("用戶自定義", PEQ.presets.get(0).title);
        assertEquals(700, PEQ.presets.get(0).centerFrequency[4], 0);
        assertEquals(-3, PEQ.presets.get(0).gain[4], 0);
        assertArrayEquals(PEQ.presets.get(2).gain, new double[] {0, 0, 0, 1, 2, 2, 0, 1, -1, -0.5}, 0);

        // The copy of preset 3 goes in at index 1, and that index is returned; the original moves
        // to index 4.
        assertEquals(1, PEQ.clonePreset(context, 3, "Copy of Rock"));
        assertEquals("Copy of Rock", PEQ.presets.get(1).title);
        assertArrayEquals(PEQ.presets.get(4).gain, PEQ.presets.get(1).gain, 0);
        PEQ.deletePreset(context, 4); // the original Rock
        PEQ.addPreset(context, new PEQ.Preset("Imported", STANDARD, new double[10]));
        PEQ.loadPresets(context);
        // After the clone, the delete and the add, 10 + 1 - 1 + 1 gives 11, and the added preset
        // takes index 1, pushing the copy to 2.
        assertEquals(11, PEQ.presets.size());
        assertEquals("Imported", PEQ.presets.get(1).title);
        assertEquals("Copy of Rock", PEQ.presets.get(2).title);
        assertEquals("Dance", PEQ.presets.get(5).title);
    }

    @Test
    public void eachBandsBandwidthComesFromTheSortedNeighboursOfItsOwnFrequency() {
        PEQ.applyPreset(9); // the standard frequencies
        // With the standard frequencies each band is one octave from the next, for example 63 /
        // 31.5 = 2, and log2 of that is 1.
        assertEquals(1, configuredBandwidth(0), 1e-9);
        assertEquals(1, configuredBandwidth(9), 1e-9);
        PEQ.applyPreset(5); // 31 131 513 89 855 ...: sorted 31 89 131 513 855 ...
        // Each expected value is log2 of the next higher sorted frequency over the band's own;
        // band 2 at 513 gives log2(855 / 513).
        assertEquals(Math.log(89.0 / 31) / Math.log(2), configuredBandwidth(0), 1e-9); // the preset's 89, not the old 63
        assertEquals(Math.log(855.0 / 513) / Math.log(2), configuredBandwidth(2), 1e-9); // 513, between 131 and 855
        assertEquals(Math.log(131.0 / 89) / Math.log(2), configuredBandwidth(3), 1e-9); // 89, between 31 and 131
        PEQ.setBandParameter(1, 31, 0);
        // Band 1 moved to 31 equals its neighbour's frequency, so the ratio is 1 and the bandwidth
        // is 0.
        assertEquals(0, configuredBandwidth(1), 1e-9); // equal neighbours
    }

    @Test
    public void enablingClearsTheBypassFlag() {
        // The native bypass flag reads 0 while enabled and 1 while disabled.
        PEQ.setEnabled(true);
        assertEquals(0, configuredBypass());
        PEQ.setEnabled(false);
        assertEquals(1, configuredBypass());
    }
}
