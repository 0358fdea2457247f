/*
 * Draws decorative polylines as a background. Each line is a list of points given as fractions of
 * the bounds' width and height, scaled to the current bounds on every draw. A portrait set is used
 * when the bounds are taller than wide, and a landscape set otherwise. One Paint and one Path are
 * reused for all lines, with the paint's color switched per line.
 */
package com.bravaro.dashboard.ui.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class LoginBackgroundDrawable extends Drawable {
    private Paint mPaint;

    /**
     * Points are {x, y} pairs in the 0..1 range, and mColor is the ARGB stroke color.
     */
    private static class Line {
        public Line(float[][] points, int color) {
            this.mPoints = points;
            this.mColor = color;
        }
        float[][] mPoints;
        int mColor;
    }

    private Path mPath = new Path();

    /**
     * Built once at class load and shared by every instance.
     */
    private static final Line[] linesVertical;
    private static final Line[] linesHorizontal;

    static {
        // Three ARGB colors, each used by two lines in both sets.
        int[] colors = new int[] {0xff1f77b4, 0xffff7f0e, 0xff2ca02c};
        linesVertical = new Line[] {
                new Line(new float[][] {{0.000f, 0.309f},
                        {0.199f, 0.203f},
                        {0.302f, 0.203f},
                        {0.602f, 0.125f},
                        {1.000f, 0.255f}}, colors[0]),
                new Line(new float[][] {{0.000f, 0.824f},
                        {0.402f, 0.867f},
                        {0.500f, 0.922f},
                        {0.805f, 0.810f},
                        {1.000f, 0.922f}}, colors[0]),
                new Line(new float[][] {	{0.000f, 0.088f},
                        {0.100f, 0.136f},
                        {0.500f, 0.080f},
                        {1.000f, 0.198f}}, colors[1]),
                new Line(new float[][] {	{0.000f, 0.960f},
                        {0.200f, 0.908f},
                        {0.700f, 0.965f},
                        {0.795f, 1.000f},
                        {0.880f, 1.000f},
                        {1.000f, 0.925f}}, colors[1]),
                new Line(new float[][] {	{0.000f, 0.120f},
                        {0.242f, 0.040f},
                        {0.492f, 0.000f},
                        {0.675f, 0.000f},
                        {1.000f, 0.155f}}, colors[2]),
                new Line(new float[][] {	{0.000f, 0.980f},
                        {0.300f, 0.928f},
                        {0.700f, 0.816f},
                        {0.950f, 1.000f}}, colors[2]),
        };

        // Used when the bounds are at least as wide as they are tall, so square bounds get this
        // set.
        linesHorizontal = new Line[] {
                new Line(new float[][] {{0.055f, 0.000f},
                        {0.125f, 0.202f},
                        {0.200f, 0.206f},
                        {0.260f, 0.322f},
                        {0.360f, 0.160f},
                        {0.407f, 0.160f},
                        {0.545f, 0.048f},
                        {0.734f, 0.240f},
                        {0.830f, 0.012f},
                        {1.000f, 0.012f}}, colors[0]),
                new Line(new float[][] {{0.000f, 0.825f},
                        {0.069f, 0.740f},
                        {0.163f, 0.740f},
                        {0.263f, 0.860f},
                        {0.454f, 0.925f},
                        {0.495f, 1.000f},
                        {0.506f, 1.000f},
                        {0.638f, 0.845f},
                        {0.725f, 1.000f},
                        {0.780f, 1.000f},
                        {0.880f, 0.955f},
                        {1.000f, 0.725f}}, colors[0]),
                new Line(new float[][] {	{0.000f, 0.160f},
                        {0.137f, 0.160f},
                        {0.249f, 0.000f},
                        {0.275f, 0.000f},
                        {0.314f, 0.063f},
                        {0.456f, 0.000f},
                        {0.522f, 0.000f},
                        {0.734f, 0.160f},
                        {0.844f, 0.160f},
                        {0.900f, 0.000f}}, colors[1]),
                new Line(new float[][] {	{0.000f, 0.872f},
                        {0.114f, 1.000f},
                        {0.345f, 1.000f},
                        {0.360f, 0.985f},
                        {0.405f, 1.000f},
                        {0.715f, 1.000f},
                        {0.790f, 0.857f},
                        {0.919f, 0.857f},
                        {1.000f, 0.960f}}, colors[1]),
                new Line(new float[][] {	{0.047f, 0.000f},
                        {0.236f, 0.097f},
                        {0.334f, 0.000f},
                        {0.667f, 0.000f},
                        {0.734f, 0.099f},
                        {0.918f, 0.099f},
                        {0.991f, 0.000f}}, colors[2]),
                new Line(new float[][] {	{0.000f, 0.940f},
                        {0.115f, 0.840f},
                        {0.222f, 1.000f},
                        {0.427f, 1.000f},
                        {0.592f, 0.853f},
                        {0.654f, 1.000f},
                        {0.935f, 1.000f},
                        {1.000f, 0.905f}}, colors[2]),
        };

    }

    public LoginBackgroundDrawable(float density) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Placeholder only; draw overwrites it with each line's color.
        mPaint.setColor(0xffff0000);
        mPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, for example 6 px at density 3.
        mPaint.setStrokeWidth((float)2 * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect mBounds = getBounds();
        Line[] lines;
        if (mBounds.height() > mBounds.width())
            lines = linesVertical;
        else
            lines = linesHorizontal;
        // The alpha set on this drawable, which each line's color would otherwise replace.
        int alpha = mPaint.getAlpha();
        for (Line line : lines) {
            // Reset for every line so each is drawn as its own path in its own color.
            mPath.reset();
            mPaint.setColor(line.mColor);
            mPaint.setAlpha(alpha);
            // Starts at the first point without any edge shift; the loop then draws lines from it,
            // including to the first point again.
            mPath.moveTo((float)mBounds.width() * line.mPoints[0][0], (float)mBounds.height() * line.mPoints[0][1]);
            for (float[] point : line.mPoints) {
                float y = (float)mBounds.height() * point[1];
                // Points exactly on the top (0) or bottom (1) edge are pushed half a stroke
                // outward. For example, with a 6 px stroke the point moves 3 px, so the stroke's
                // inner edge just touches the bounds edge.
                if (point[1] == 1)
                    y += mPaint.getStrokeWidth() / 2;
                else if (point[1] == 0)
                    y -= mPaint.getStrokeWidth() / 2;
                mPath.lineTo((float)mBounds.width() * point[0], y);
            }
            canvas.drawPath(mPath, mPaint);
        }

    }

    @Override
    public void setAlpha(int i) {
        // Applied to the paint that every line shares.
        mPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports PixelFormat.UNKNOWN instead of a fixed format.
        return PixelFormat.UNKNOWN;
    }


}
