/*
 * Draws a pie chart of SimpleSeries values: each slice's sweep is its share of the total, starting
 * at 270 degrees (the top) and going clockwise, with a white outline and a percentage label when
 * the label fits. Each slice path is stored in a reused ChartComponent along with its bounding
 * region and label anchor. drawLabelAndGetCenter tests the fit against that component's path, so
 * the component must be filled in before it is called.
 */
package com.jalberix.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;

import com.jalberix.graph.model.Series;
import com.jalberix.graph.model.SimpleSeries;

import java.util.ArrayList;
import java.util.List;

public class PieChartView extends ChartView {

    private float textSize;
    
    public PieChartView(Context context, List<SimpleSeries> mSeries) {
        super(context);
        this.mSeries = mSeries;
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        List<RectF> prevLabelsBounds = new ArrayList<RectF>();
        mPaint.reset();
        mPaint.setAntiAlias(true);
        // mLastValue is the running start angle, in Android's convention where 270 points up.
        float mLastValue = 270, mTotalValue = 0;

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        // The radius fits the smaller half-dimension, and the slices keep a 10% margin inside it.
        float mRadius = Math.min(cx, cy);
        float mDisplayRadius = (float) (mRadius - mRadius * 0.1);
        
        for (Series series : mSeries) {
            mTotalValue += ((SimpleSeries) series).getValue().floatValue();
        }

        int componentNumber = 0;
        for (Series series : mSeries) {
            // Share in degrees: values 1, 1 and 2 give 90, 90 and 180. A lone slice is capped just
            // under 360 so it still forms an arc.
            float mCurValue = ((SimpleSeries) series).getValue().floatValue() / mTotalValue * 360;
            if (mCurValue >= 360) mCurValue = 359.999f;
            Path piePath = new Path();
            int color = series.getColor();
            mPaint.setColor(color);

            RectF pieBounds = new RectF(cx - mDisplayRadius, cy - mDisplayRadius, cx + mDisplayRadius, cy + mDisplayRadius);
            piePath.arcTo(pieBounds, mLastValue, mCurValue);
            piePath.lineTo(pieBounds.centerX(), pieBounds.centerY());
            piePath.close();
            
            ChartComponent component;
            if (mChartComponents.size() > componentNumber) {
                component = mChartComponents.get(componentNumber);
            } else {
                component = new ChartComponent();
                mChartComponents.add(componentNumber, component);
            }
            
            component.path = piePath;
            // The region is the whole bounding square; drawLabelAndGetCenter clips the slice path
            // to it.
            component.region = new Region((int) pieBounds.left, (int) pieBounds.top, (int) pieBounds.right, (int) pieBounds.bottom);
            component.mSeries = series;

            canvas.drawPath(piePath, mPaint);

            // The outline is 1% of the radius wide. The style goes back to FILL at the end of the
            // loop so the next slice is filled.
            mPaint.setStrokeWidth(0.01f * mDisplayRadius);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setColor(Color.WHITE);
            canvas.drawPath(piePath, mPaint);
            
            // drawLabelAndGetCenter receives these radii halved, so the label anchor sits at 0.55
            // of the display radius.
            float labelInRadius = mDisplayRadius * 0.9f;
            float labelOutRadius = mDisplayRadius * 1.1f;
            // Rounded to whole percent, so three equal slices each read 33%.
            String label = Math.round(((SimpleSeries) series).getValue().floatValue() / mTotalValue * 100) + "%";

            int[] center = drawLabelAndGetCenter(canvas, label, prevLabelsBounds, cx, cy, labelInRadius / 2, labelOutRadius / 2, mLastValue, mCurValue, 0, getWidth(), Color.WHITE, mPaint, false, component);
            component.mCenter = center;
            mPaint.setStyle(Paint.Style.FILL);
            mLastValue += mCurValue;
            componentNumber++;
        }

        prevLabelsBounds.clear();

        super.onDraw(canvas);
    }

    /**
     * Places the text at outRadius along the slice's bisector. Using 90 minus the mid angle makes
     * sin the x offset and cos the y offset on screen. A slice from 270 sweeping 90 has mid 315
     * and angle -225 degrees, giving x = cx + 0.707r and y = cy - 0.707r, which is up and to the
     * right. Returns the anchor point whether or not the text is drawn.
     */
    protected int[] drawLabelAndGetCenter(Canvas canvas, String text, List<RectF> prevLabelsBounds, int cx, int cy, float inRadius, float outRadius, float startAngle, float sweepAngle,
            int limitLeft, int limitRight, int textInvertColor, Paint textPaint, boolean horizontal, ChartComponent component) {
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(textInvertColor);

        double angle = Math.toRadians(90 - (startAngle + sweepAngle / 2));

        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        int startX = Math.round(cx + (float) (inRadius * sin));
        int startY = Math.round(cy + (float) (inRadius * cos));
        int endX = Math.round(cx + (float) (outRadius * sin));
        int endY = Math.round(cy + (float) (outRadius * cos));

        float x, y;
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(0);

        textPaint.setTextAlign(Paint.Align.CENTER);
        x = endX;
        y = endY;

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // the text is drawn centred on x, so its box starts half its width left of the anchor
        bounds.offset(-Math.round(textPaint.measureText(text) / 2), 0);

        // draw the label only if it fits entirely inside the slice
        Region region = new Region();
        // setPath clips the slice path to its bounding square, giving a pixel region to test the
        // text corners against.
        region.setPath(component.path, component.region);
        // All four corners of the text box, offset from the centred baseline anchor, must lie
        // inside the slice.
        if (region.contains((int)(x + bounds.left), (int)(y + bounds.top)) && region.contains((int)(x + bounds.right), (int)(y + bounds.bottom))
                && region.contains((int)(x + bounds.right), (int)(y + bounds.top)) && region.contains((int)(x + bounds.left), (int)(y	+ bounds.bottom))) {
            canvas.drawText(text, x, y, textPaint);
        }

        return new int[] {(int) x, (int) y};
    }

    /**
     * Drops one character at a time from the end and appends "..." until the text fits maxWidth.
     * If no prefix fits, only "..." is left.
     */
    private String getFitText(String text, float maxWidth, Paint p) {
        String originalText = text;
        int i = 0;
        int len = text.length();
        while (p.measureText(text) > maxWidth && i < len) {
            i++;
            text = originalText.substring(0, len - i) + "...";
        }
        if (i == len) {
            text = "...";
        }
        return text;
    }

}
