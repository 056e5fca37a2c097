/*
 * Draws a 32-band bar spectrum from per-band peak levels in dbPeak, which the view itself only
 * lowers. onSizeChanged sets the bar width, height and stroke from the view size, and each onDraw
 * pass weights and reshapes each band's level, draws one vertical line per band, then decays the
 * peaks by the time elapsed since the previous pass. Bar colours are computed once in the
 * constructor as a band-by-level table.
 */
package com.galtatec.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

    /**
     * One peak per band on a 0 to 120 scale; onDraw caps the weighted value at 119 and decays it
     * toward zero.
     */
    public double[] dbPeak;

    public static final float EXAGGERATE_THRESHOLD = 55;
    public static final float EXAGGERATE_THRESHOLD_COMPRESS_TO = 30;
    public static final float EXAGGERATE_COMPRESSION_RATIO = EXAGGERATE_THRESHOLD_COMPRESS_TO / EXAGGERATE_THRESHOLD;
    /**
     * Levels below 55 are scaled by 30/55, and levels from 55 to 120 map linearly onto 30 to 120
     * with slope 90/65, so the bars stretch the upper range.
     */
    public static final float EXAGGERATE_EXPANSION_RATIO = (120 - EXAGGERATE_THRESHOLD_COMPRESS_TO) / (120 - EXAGGERATE_THRESHOLD);

    public static final int NUM_BAND = 32;
    public static final int NUM_LEVEL = 20;
    public static final float[] CENTER_FREQUENCY = new float[] {
            0, 20, 25, 31.5f, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000
    };
    /**
     * Compensates the logarithmic loudness perception of human ears for sound at different frequencies.
     */
    public static final float[] FREQ_WEIGHTING = new float[] {
            1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.1f, 1.1f, 1.1f, 1.2f, 1.2f, 1.2f, 1.3f, 1.3f, 1.3f,
            1.4f, 1.4f, 1.4f, 1.4f, 1.5f, 1.8f, 1.9f, 2.0f, 2.1f, 2.2f, 2.3f, 2.4f, 2.5f, 2.6f, 2.6f
    };

    private Paint paint;
    private Paint mFadePaint;
    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;

    private Matrix matrix;
    private int[][] barColor = new int[NUM_BAND][NUM_LEVEL];

    private int maxBarHeight;
    private int maxBarWidth;
    private long lastTimestamp;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dbPeak = new double[NUM_BAND];

        paint = new Paint();
        mFadePaint = new Paint();
        matrix = new Matrix();

        mFadePaint.setColor(Color.argb(100, 255, 255, 255));
        mFadePaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));
        int maxLevelNoFlash = 15;

        // bar colour goes from yellow in the lowest band towards red in the highest band
        for(int band=0; band < NUM_BAND; band++) {
            dbPeak[band] = 0;
            // Green falls as the band rises, so band 16 gets 255 - 127.5, stored as 127, giving
            // orange between yellow and red.
            double redMaxForBand = (double) (255 * band) / NUM_BAND;
            for(int index=0; index < NUM_LEVEL; index++) {
                // increase the alpha as we go, so it is brighter when the FFT is louder
                int alpha = index > maxLevelNoFlash ? 255 : (index * 11) + 90;
                barColor[band][index] = Color.argb(alpha, 255, (int) (255 - redMaxForBand), 0);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        // Starting the clock here means the first frame's decay is measured from construction.
        lastTimestamp = System.currentTimeMillis();
    }

    /**
     * Start visualizer
     */
    public void start() {
    }

    /**
     * Stop visualizer
     */
    public void stop() {
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

            // For example, a width of 320 gives bars 10 px wide, an 8 px stroke and band 3 centred
            // at x = 5 + 30 = 35.
            maxBarWidth = width / NUM_BAND;
        maxBarHeight = height;
        mCanvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mCanvasBitmap);

        paint.setStrokeWidth((int) (maxBarWidth * 0.8));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long curTime = System.currentTimeMillis();
        canvas.drawColor(Color.BLACK);

        int halfBar = maxBarWidth / 2;
        // Elapsed time in units of 2 seconds, so a 50 ms frame gives 0.025.
        double stepX = (curTime - lastTimestamp) / 2000.0;
        for(int band=0; band < NUM_BAND; band++) {
                double barHeight = (Math.min(119, (dbPeak[band] * FREQ_WEIGHTING[band])));
                if (barHeight < EXAGGERATE_THRESHOLD) {
                    barHeight *= EXAGGERATE_COMPRESSION_RATIO;
                } else {
                    // For example, a weighted level of 80 becomes 30 + 25 × 90/65 ≈ 64.6, then
                    // 0.538 after division by 120, which gives colour level 10.
                    barHeight = EXAGGERATE_THRESHOLD_COMPRESS_TO + ((barHeight - EXAGGERATE_THRESHOLD) * EXAGGERATE_EXPANSION_RATIO);
                }
                barHeight /= 120.0f;
                int barLevel = (int) (barHeight * maxBarHeight);
                // A minimum of one pixel keeps a silent band visible as a short line.
                if (barLevel == 0) barLevel = 1;
                int barX = halfBar + maxBarWidth * band;
                int barYTop = maxBarHeight - 1 - barLevel, barYBottom = maxBarHeight - 1;

                // ensure the value is 0..19 since we display max 20 rows (indexed 0..19)
                int colorIndex = Math.min(19, (int)(barHeight * NUM_LEVEL));
                paint.setColor(barColor[band][colorIndex]);

                canvas.drawLine(barX, barYTop, barX, barYBottom, paint);

                // slowly bring down the peak in proportion to the time elapsed
                dbPeak[band] -= 120.0 * stepX;
                if (dbPeak[band] < 0) {
                    dbPeak[band] = 0;
                }
        }

        lastTimestamp = curTime;
    }
}
