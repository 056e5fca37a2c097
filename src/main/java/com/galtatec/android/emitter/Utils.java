/*
 * Builds the bitmaps and the alpha curve used for confetti particles. generateConfettiBitmaps
 * makes ten randomly varied colour and size variants of one colour, and draws each with
 * createCircleBitmap as a disc that fades to transparent at its rim. getDefaultAlphaInterpolator
 * lazily creates one shared interpolator and returns that same instance on every later call.
 */
package com.galtatec.android.emitter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Utils {

    private static final Paint PAINT = new Paint();

    private static Interpolator defaultAlphaInterpolator;
    static {
        PAINT.setStyle(Paint.Style.FILL);
    }

    public static Interpolator getDefaultAlphaInterpolator(){
        // Created on the first call, then the same instance is returned to every later caller.
        if (defaultAlphaInterpolator == null){
            // Fully opaque until 90% of the lifetime, then fades out linearly
            defaultAlphaInterpolator = new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // Example: input 0.95 gives 1 - 0.05 * 10 = 0.5, and input 1 gives 0.
                    return input >= 0.9f ? 1 - (input - 0.9f) * 10 : 1f;
                }
            };
        }
        return defaultAlphaInterpolator;
    }

    public static List<Bitmap> generateConfettiBitmaps(int color, int particleRadius) {
        List<Bitmap> bitmaps = new ArrayList<>();
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int factor = 5;
        int variation = 20;
        Random rand = new Random();

        // Ten variants (factor * 2); each darkens red, green and blue independently by 0 to 19,
        // clamped at 0, while keeping the original alpha.
        for (int i = 0; i < factor * 2; i++) {
            int dr = Math.abs(rand.nextInt() % variation);
            int dg = Math.abs(rand.nextInt() % variation);
            int db = Math.abs(rand.nextInt() % variation);

            int dsize;
            // Radius 1 keeps every variant at its base size; otherwise the size grows by 0 to 6 *
            // radius - 1, e.g. radius 2 gives sizes from 2 to 13 pixels.
            if (particleRadius == 1) {
                dsize = 0;
            } else {
                dsize = Math.abs(rand.nextInt()) % (particleRadius * 6);
            }

            Bitmap bitmap = createCircleBitmap(
                Color.argb(
                    alpha,
                    Math.max(0, red - dr),
                    Math.max(0, green - dg),
                    Math.max(0, blue - db)
                ),
                particleRadius + dsize
            );
            bitmaps.add(bitmap);
        }

        return bitmaps;
    }

    public static Bitmap createCircleBitmap(int color, int size) {
        // size is both the bitmap's width and height, so the circle spans it edge to edge.
        float radius = size / 2.0f;
        // Bitmap
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // get a r,g,b instance for the color
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Paint for gradient
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs from the full colour at the centre to the same RGB with zero alpha at
        // the rim, which gives each particle a soft edge.
        paint.setShader(new RadialGradient(radius, radius, radius, color, Color.argb(0, r, g, b), Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius, paint);

        return bitmap;
    }

}
