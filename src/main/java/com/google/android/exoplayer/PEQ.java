/*
 * Keeps a ten-band equalizer in static state and forwards each band to native biquad filters. Live
 * frequencies and gains sit in static arrays, and presets are a list serialized to a private file.
 * loadPresets must run before saving or applying, because saving overwrites slot 0 with the live
 * settings. New and cloned presets go in at index 1, so slot 0 stays the user's own.
 * setBandParameter derives each band's bandwidth in octaves from the neighbouring frequency before
 * calling configBiquad.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class PEQ {
    
    /**
     * This private file holds the whole serialized preset list.
     */
    public static final String PEQ_PRESET_FILENAME = "equalizerPresetsv2.dat";
    
    public static final int NUM_BAND = 10;
    
    public static final String[] BAND_RANGES_TEXT = { "32",  "64",   "125",  "250",   "500", 
                                                       "1k", "2k",  "4k",   "8k",   "16k" };
    
    /**
     * This array has eleven values, one more than NUM_BAND.
     */
    public static final double[] BAND_RANGES = { 31.5, 63.0, 125.0, 250.0, 500.0, 
                                                  1000.0, 2000.0, 4000.0, 8000.0, 16000.0, 32000.0 };
    
    /**
     * These are the live band frequencies. setBandParameter and applyPreset overwrite them, and
     * savePresets copies them into slot 0.
     */
    public static double[] centerFrequency = { 31.5, 63.0, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
    
    /**
     * These are the live band gains. Values here apply until a preset or band change replaces
     * them.
     */
    public static double[] gain = { -12.0, 6.0, 0.0, -6.0, 0.0, 0.0, -6.0, 0.0, 6.0, -12.0 };
    
    public static double[] bandwidth = new double[NUM_BAND];
    
    /**
     * Slot 0 is the user-editable preset. It is overwritten with the live settings on every save.
     */
    public static ArrayList<Preset> presets = new ArrayList<Preset>();
    
    public static class Preset implements Serializable {
        
        public String title = "未命名";
        
        public double[] centerFrequency = { 31.5, 63.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0 };
        public double[] gain = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
        
        /**
         * The first NUM_BAND values are copied element by element into the preset's own arrays.
         * Later edits to the source arrays, such as the live gains, therefore don't change a
         * stored preset. Both arrays need at least ten entries.
         */
        public Preset(String title, double[] cf, double[] g) {
            this.title = new String(title);
            for (int band=0; band<NUM_BAND; band++) {
                centerFrequency[band] = cf[band];
                gain[band] = g[band];
            }
        }
    }
    
    public PEQ() {
    }
    
    /**
     * Any read failure, such as no file on first run, replaces the list with ten built-in presets.
     * The first of these is the flat user slot.
     */
    public static void loadPresets(Context context) {
        try (FileInputStream fis = context.openFileInput(PEQ_PRESET_FILENAME);
             ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(fis))) {
            presets = (ArrayList<Preset>) is.readObject();
        } catch (Exception e) {
            presets = new ArrayList<Preset>();
            presets.add(new Preset("用戶自定義", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
            presets.add(new Preset("Jazz", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {0, 1, 1, 1, -1, -1, 0, 1, 2, 1}));
            presets.add(new Preset("Pop", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {0, 0, 0, 1, 2, 2, 0, 1, -1, -0.5}));
            presets.add(new Preset("Rock", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {-0, 1, 2, 1, 0, -1, 0, 1, 2, 3}));
            // Float literals like 1.1f widen to double, so the stored gain is about 1.100000023
            // rather than exactly 1.1.
            presets.add(new Preset("Dance", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {-0, 1, 3, 0, 1.1f, 2, 3, 2, 2, 0}));
            // Frequencies in these presets are not ascending, for example 89 after 513.
            // setBandParameter sorts a copy, so bandwidths still come from neighbours by value.
            presets.add(new Preset("Old Song After (Light)", new double[] {31, 131, 513, 89, 855, 3263, 3789, 6315, 6631, 16000}, new double[] {-0.2f, -2.2f, -2, -0.5f, 0.3f, -0.1f, -3.4f, -2.6f, 0.1f, 0.3f}));
            presets.add(new Preset("Old Song After 800", new double[] {31, 131, 684, 89, 855, 3368, 4947, 6105, 6631, 16000}, new double[] {-0.5f, -4, -3.8f, -0.8f, -0.1f, -0.9f, -6.9f, -4.1f, -0.3f, -0.1f}));
            presets.add(new Preset("Old Song - Blue Cable", new double[] {31, 63, 125, 31, 500, 3000, 3578, 5789, 7473, 16000}, new double[] {0.1f, 0.1f, 0.1f, 0.1f, 0.1f, -1.2f, -10.1f, -11.6f, -0.8f, 0.1f}));
            presets.add(new Preset("機身喇叭", new double[] {32, 72, 164, 444, 912, 1824, 3704, 12222, 6926, 16000}, new double[] {0, 1.4, 1.3, 0.1, -0.8, -1.8, -3, -6.1, -4.6, -7.6}));
            presets.add(new Preset("平衡", new double[] {31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000}, new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        }
    }
    
    /**
     * Logs the live frequencies and gains, stores them in slot 0 under its existing title, and
     * then writes the whole list. The list must be non-empty.
     */
    public static void savePresets(Context context) {
        
        String s = "{";
        for(int band=0; band<NUM_BAND; band++) {
            s += Math.round(PEQ.centerFrequency[band]) + (band==NUM_BAND-1 ? "" : ", ");
        }
        s += "}";
        Log.i("equalizer frequency", s);
        
        s = "{";
        for(int band=0; band<NUM_BAND; band++) {
            // Gains are logged to one decimal place. For example, -6.04 becomes round(-60.4) =
            // -60, which gives -6.0.
            s += (Math.round(PEQ.gain[band] * 10.0)/10.0f) + (band==NUM_BAND-1 ? "" : ", ");
        }
        s += "}";
        Log.i("equalizer gain", s);
        
        PEQ.presets.set(0, new Preset(PEQ.presets.get(0).title, PEQ.centerFrequency, PEQ.gain));
        
        try (FileOutputStream fos = context.openFileOutput(PEQ_PRESET_FILENAME, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos))) {
            os.writeObject(presets);
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d("debug", "save equalizer presets");
    }
    
    public static void deletePreset(Context context, int index) {
        // Later presets shift down by one. Removing index 0 makes the next preset the slot that
        // saves overwrite.
        presets.remove(index);
        savePresets(context);
    }
    
    public static int clonePreset(Context context, int index, String newName) {
        Preset preset = presets.get(index);
        // The constructor copies the source arrays, so the clone and the original don't share
        // gains.
        Preset newPreset = new Preset(newName, preset.centerFrequency, preset.gain);
        int newIndex = 1;
        // The clone always lands at index 1, pushing the old entries from index 1 onward up by
        // one.
        presets.add(newIndex, newPreset);
        savePresets(context);
        return newIndex;
    }
    
    public static void addPreset(Context context, Preset preset) {
        // Added presets also go in at index 1, just after the user slot.
        presets.add(1, preset);
        savePresets(context);
    }
    
    /**
     * All ten frequencies are taken first, then bands are set in order 0 to 9, so each band's
     * bandwidth is computed from the preset's own frequencies.
     */
    public static void applyPreset(int index) {
        System.arraycopy(PEQ.presets.get(index).centerFrequency, 0, PEQ.centerFrequency, 0, NUM_BAND);
        for(int band=0; band<NUM_BAND; band++) {
            PEQ.setBandParameter(band, PEQ.presets.get(index).centerFrequency[band], PEQ.presets.get(index).gain[band]);
        }
    }
    
    public static void setEnabled(boolean enabled) {
        // The native bypass flag is 1 when disabled and 0 when enabled.
        PEQ.bypassBiquad(enabled ? 0 : 1);
    }
    
    /**
     * Bandwidth is in octaves to the nearest neighbour of cf in sorted order. Example with
     * defaults, band 3: log2(250/125) = 1 and log2(500/250) = 1, so bw = 1. Equal neighbouring
     * frequencies give bw = 0.
     */
    public static void setBandParameter(int band, double cf, double G) {
        // The new frequency is stored before the copy is made, so the search below always finds
        // cf.
        PEQ.centerFrequency[band] = cf;
        PEQ.gain[band] = G;
        
        double[] frequencies = new double[NUM_BAND];
        for (int i=0; i<NUM_BAND; i++) {
            frequencies[i] = PEQ.centerFrequency[i];
        }
        // Sorting a copy finds the neighbours by value while leaving the live band order
        // untouched.
        Arrays.sort(frequencies);
        // With duplicate frequencies, binarySearch may return any matching index. Either way the
        // result points at a value equal to cf.
        int position = Arrays.binarySearch(frequencies, cf);
        
        double bw = 0.0;
        
        if (position == 0) {
            // The lowest band only has a neighbour above it. With the defaults, log2(63/31.5) = 1.
            bw = Math.log(frequencies[position+1] / frequencies[position]) / Math.log(2);
        } else if (position == NUM_BAND-1) {
            bw = Math.log(frequencies[position] / frequencies[position-1]) / Math.log(2);
        } else {
            double bw1 = Math.log(frequencies[position] / frequencies[position-1]) / Math.log(2);
            double bw2 = Math.log(frequencies[position+1] / frequencies[position]) / Math.log(2);
            // The narrower side wins. For example, 250 Hz between 125 and 1000 gives min(1, 2) =
            // 1.
            bw = Math.min(bw1, bw2);
        }
        
        PEQ.configBiquad(band, cf, G, bw);
    }
    
    public static void setSamplingRate(int samplingRate) {
        // The rate is passed to the native filters.
        PEQ.setBiquadSamplingRate(samplingRate);
    }
    
    private static native void configBiquad(int band, double freq, double dbGain, double bandWidth);
    private static native void bypassBiquad(int bypass);
    private static native void setBiquadSamplingRate(int samp_rate);
    
}
