/*
 * Draws the equalizer grid and the curve through the fader dots that EqualizerActivity positions
 * over it. onDraw paints a black background, one vertical line and label per band, a thicker
 * middle line, the cached curve path and, when active, a white crosshair. The activity passes
 * positions in the parent's coordinates to updateFrequencyCurve and toggleGuidelines, which
 * convert them to view-local ones by subtracting getLeft()/getTop() and then invalidate.
 */
package com.galtatec.android.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer.PEQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EqualizerView extends View {
    private Paint paint = new Paint();
    /**
     * Built by updateFrequencyCurve; null until then, and onDraw skips it while null.
     */
    private Path path = null;
    /**
     * Crosshair center in view coordinates; a negative x hides it.
     */
    private Point guidePoint = new Point(-1, -1);
    private int lineColor, freqCurveColor;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        lineColor = Color.argb(204, 135, 25, 100);
        freqCurveColor = Color.rgb(255, 147, 0);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // reset canvas
        canvas.drawColor(Color.BLACK);

        // Same margins and integer band width as EqualizerActivity.determineScreenParams, so the
        // grid spans the range of the dots' centers.
        int width  = getWidth()  - EqualizerActivity.MARGIN_X * 2,
            left   = EqualizerActivity.MARGIN_X,
            top    = EqualizerActivity.MARGIN_Y,
            bottom = getHeight() - EqualizerActivity.MARGIN_Y,
            bandWidth = width / 9,
            right = left + bandWidth * 9;

        paint.setColor(lineColor);
        paint.setStrokeWidth(1);
        paint.setTextSize(14);

        for (int i = 0; i < PEQ.NUM_BAND; i++) {
            int offset = i * bandWidth;

            canvas.drawLine(left + offset, top, left + offset, bottom, paint);
            canvas.drawText("" + PEQ.BAND_RANGES_TEXT[i], left + offset - 10, bottom + 10, paint);
        }

        paint.setStrokeWidth(3);

        // The middle line is where the activity places a dot with 0 dB gain.
        int middle = top + (bottom - top) / 2;
        canvas.drawLine(left, middle, right, middle, paint);

        if (path != null) {
            paint.setColor(freqCurveColor);
            canvas.drawPath(path, paint);
        }

        if (guidePoint.x >= 0) {
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);

            canvas.drawLine(left, guidePoint.y, right, guidePoint.y, paint);
            canvas.drawLine(guidePoint.x, top, guidePoint.x, bottom, paint);
        }
    }

    /**
     * For the (-1, -1) sent on release, x becomes -1 - getLeft(), which is negative whenever the
     * view's left edge is at or right of its parent's, so onDraw hides the guides.
     */
    public void toggleGuidelines(double x, double y) {
        guidePoint.x = (int) x - getLeft();
        guidePoint.y = (int) y - getTop();
        invalidate();
    }

    public void updateFrequencyCurve(View[] dots) {
        ArrayList<Point> points = new ArrayList<Point>();
        int left = getLeft(),
            top  = getTop();

        for (int i = 0; i < PEQ.NUM_BAND; i++) {
            points.add(new Point(
                    (int) (dots[i].getX() + dots[i].getWidth() / 2  - left),
                    (int) (dots[i].getY() + dots[i].getHeight() / 2 - top)
                    ));
        }

        // Sorting by x keeps the path running left to right even after middle dots are dragged
        // past one another.
        Collections.sort(points, new Comparator<Point>() {
            public int compare(Point t1, Point t2) {
                return t1.x - t2.x;
            }
        });

        path = interpolateCGPointsWithHermite(
                points.toArray(new Point[points.size()]));
        invalidate();
    }

    /**
     * Joins the points with cubic Bezier segments. Each point's tangent is half the sum of the
     * steps to and from its neighbors, using only the forward step at the first point and the
     * backward step at the last. Control points lie a third of the tangent away. Example: for
     * (0,0), (10,10), (20,0) the first segment gets ctrl1 (1,1) and ctrl2 (6,10). Fewer than two
     * points yield null.
     */
    public Path interpolateCGPointsWithHermite(Point[] points) {
        Path path;

        if (points.length < 2) {
            path = null;
        } else {
            int nCurves = points.length - 1;

            path = new Path();

            for (int ii = 0; ii < nCurves; ii++) {
                double mx, my;

                Point curPt = points[ii];

                if(ii == 0) {
                    path.moveTo(points[0].x, points[0].y);
                }

                // Indices wrap with modulo, but at the ends the branches below ignore the wrapped
                // neighbor.
                int nextii = (ii + 1) % points.length;
                int previi = ii - 1 < 0 ? points.length - 1 : ii - 1;

                Point prevPt = points[previi]; // previous vertex
                Point nextPt = points[nextii]; // next one vertex
                Point endPt = nextPt;     // end vertex

                if (ii == 0) {
                    mx = (nextPt.x - curPt.x) * 0.5;
                    my = (nextPt.y - curPt.y) * 0.5;
                } else {
                    mx = (nextPt.x - curPt.x) * 0.5 + (curPt.x - prevPt.x) * 0.5;
                    my = (nextPt.y - curPt.y) * 0.5 + (curPt.y - prevPt.y) * 0.5;
                }

                Point ctrlPt1 = new Point();
                // The int cast truncates control points to whole pixels.
                ctrlPt1.x = (int) (curPt.x + mx / 3.0);
                ctrlPt1.y = (int) (curPt.y + my / 3.0);

                // now compute the control points for the next one
                curPt  = points[nextii];

                // control point two
                nextii = (nextii + 1) % points.length;
                previi = ii;

                prevPt = points[previi]; // previous vertex
                nextPt = points[nextii]; // next one vertex

                if (ii < nCurves - 1) {
                    mx = (nextPt.x - curPt.x) * 0.5 + (curPt.x - prevPt.x) * 0.5;
                    my = (nextPt.y - curPt.y) * 0.5 + (curPt.y - prevPt.y) * 0.5;
                } else {
                    mx = (curPt.x - prevPt.x) * 0.5;
                    my = (curPt.y - prevPt.y) * 0.5;
                }

                Point ctrlPt2 = new Point();
                ctrlPt2.x = (int) (curPt.x - mx / 3.0);
                ctrlPt2.y = (int) (curPt.y - my / 3.0);

                path.cubicTo(ctrlPt1.x, ctrlPt1.y, ctrlPt2.x, ctrlPt2.y, endPt.x, endPt.y);
            }
        }

        return path;
    }

}
