/*
 * Draws a line chart of LineSeries points with grid lines and axis labels, and records a touch
 * region for every plotted point. The constructor finds the data range and sets the first
 * paddings. onDraw then builds any missing tick labels, turns the usable area into pixels-per-unit
 * scales and hands them to drawAxisAndLabels and drawSeries. Paddings, label lists, formatters and
 * the min/max range are shared state. Every label or formatter setter calls recalculatePaddings,
 * so the reserved label space always matches the current labels. When a parent CombinedChartView
 * is set, its size replaces this view's own size.
 */
package com.jalberix.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;
import com.bravaro.util.DateTime;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;

public class LineChartView extends ChartView {
    
    /**
     * Pairs a formatter object with a FormatterType. getFormattedValue only uses the formatter
     * object when it is a SimpleDateFormat; SERIES_TITLE needs no object at all.
     */
    public static class AxisFormatter {
        public AxisFormatter(Object formatter, FormatterType type) {
            this.formatter = formatter;
            this.type = type;
        }

        public Object formatter;
        public FormatterType type;
    }

    public enum FormatterType {
        UNIX_TIME, DURATION, SERIES_TITLE
    }
    
    /**
     * Amount that updateMaxMinValues added on each side of a flat range. onDraw adds it back to
     * the label range so ticks fall on the real data value: if all x are 3, the range becomes
     * 2.9..3.1, but labels are computed over 3.0..3.0.
     */
    double chartXOffset = 0;
    double chartYOffset = 0;

    /**
     * Shared by every instance. getLabels sets it to at most five fraction digits and passes each
     * tick through it to strip floating-point noise.
     */
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

    private float axisTextSize;
    private float axisLineWidth;
    private float axisTextStrokeWidth;
    private float axisTextPadding;
    
    protected float mBottomPadding;
    protected float mTopPadding;
    protected float mLeftPadding;
    protected float mRightPadding;
    /**
     * Label space is included in the outer paddings: mXLabelsPadding is part of mBottomPadding,
     * and the two Y label paddings are part of the left and right paddings.
     */
    protected float mXLabelsPadding;
    protected float mYLeftLabelsPadding;
    protected float mYRightLabelsPadding;
    
    protected String mTooltipFormatter;
    protected List<Double> mXLabels;
    protected List<Double> mYLabels;
    /**
     * Data range across all series, set by updateMaxMinValues. minX maps to the left edge of the
     * plot area and minY to its bottom edge.
     */
    double minX;
    double maxX;
    double minY;
    double maxY;

    protected AxisFormatter mXAxisFormatter;
    protected AxisFormatter mYAxisFormatter;
    
    /**
     * True puts right-aligned Y labels left of the plot; false puts left-aligned labels right of
     * it.
     */
    protected boolean isYAxisLhs = true;
    protected boolean isDrawXLabels = true;
    protected boolean isDrawXLines = true;
    protected boolean isDrawYLabels = true;
    protected boolean isDrawYLines = true;

    /**
     * Axis sizes are in scaled pixels. mYLabels is still null here, so the first padding pass
     * reserves only axisTextPadding for Y labels, on top of base paddings of 25, 10, 25 and 10
     * times mDensity.
     */
    public LineChartView(Context context, List<LineSeries> mSeries) {
        super(context);
        this.mSeries = mSeries;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        axisTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics);
        axisLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, displayMetrics);
        axisTextStrokeWidth = 0;
        axisTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, displayMetrics);

        updateMaxMinValues();
        float padding = 10 * mDensity;
        updatePaddings(padding * 2.5f, padding, padding * 2.5f, padding);
    }
    
    private CombinedChartView parentChartView;
    void setParentChartView(CombinedChartView parent) {
        parentChartView = parent;
    }
    
    /**
     * Both size getters defer to the parent when one is set, so a child drawn inside a combined
     * chart scales to the parent's area.
     */
    int getChartHeight() {
        return (parentChartView != null)? parentChartView.getHeight() : getHeight();
    }

    int getChartWidth() {
        return (parentChartView != null)? parentChartView.getWidth() : getWidth();
    }

    /**
     * Without a formatter the value is truncated toward zero, so 2.7 gives "2"; a null value
     * throws inside the try and falls back to String.valueOf. A SimpleDateFormat with UNIX_TIME
     * reads the value as days since the epoch (1.5 becomes 129,600,000 ms). Any other type with a
     * SimpleDateFormat reads seconds as hours:minutes, so 3725 gives "1:02". SERIES_TITLE uses the
     * value as an index into mSeries and cuts titles over 18 characters to 18 plus "...". Any
     * other combination returns null.
     */
    private String getFormattedValue(Double value, AxisFormatter formatter) {
        String formattedValue = null;
        if (formatter == null) {
            try {
                formattedValue = String.valueOf(value.intValue());
            } catch (Exception e) {
                formattedValue = String.valueOf(value);
            }
        } else if (formatter.formatter instanceof SimpleDateFormat) {
            if (formatter.type.equals(FormatterType.UNIX_TIME)) {
                // values are expressed in days
                Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
                calendar.setTimeInMillis((long) (value * (24 * 60 * 60 * 1000)));
                formattedValue = ((SimpleDateFormat) formatter.formatter).format(calendar.getTime());
            } else {
                int sec = value.intValue();
                int hours = sec / 3600;
                int minutes = (sec % 3600) / 60;
                formattedValue = String.format("%d:%02d", hours, minutes);
            }
        } else if (formatter.type.equals(FormatterType.SERIES_TITLE)) {
            formattedValue = mSeries.get(value.intValue()).getTitle();
            if (formattedValue.length() > 18) {
                formattedValue = formattedValue.substring(0, 18).concat("...");
            }
        }
        return formattedValue;
    }

    /**
     * X positions are the left padding plus (value - minX) * xPixelsPerUnit. Y positions count up
     * from the bottom of the usable area: mTopPadding + usableHeight - (value - minY) * yFactor.
     * Text and grid lines share mPaint, so the stroke width is switched for each element. Enabled
     * label lists must be non-null, which onDraw ensures.
     */
    protected void drawAxisAndLabels(Canvas canvas, float xPixelsPerUnit, float yFactor, float usableHeight) {
        mPaint.setTextSize(axisTextSize);
        mPaint.setStrokeWidth(axisTextStrokeWidth);
        mPaint.setColor(Color.GRAY);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);

        if (isDrawXLabels || isDrawXLines) {
            for (Double x : mXLabels) {
                float xLineOffset = (float) (x - minX) * xPixelsPerUnit;
                if (isDrawXLabels) {
                    mPaint.setStrokeWidth(axisTextStrokeWidth);
                    // X labels sit mXLabelsPadding below the plot's bottom edge, inside the bottom
                    // padding reserved for them.
                    canvas.drawText(getFormattedValue(x, mXAxisFormatter), mLeftPadding + xLineOffset, getChartHeight() - mBottomPadding + mXLabelsPadding,
                            mPaint);
                }
                if (isDrawXLines) {
                    mPaint.setStrokeWidth(axisLineWidth);
                    canvas.drawLine(xLineOffset + mLeftPadding, mTopPadding, xLineOffset + mLeftPadding, getChartHeight() - mBottomPadding, mPaint);
                }
            }

            // With fewer than three X ticks the grid may not reach the plot edges, so both
            // vertical border lines are drawn as well.
            if (mXLabels.size() < 3) {
                if (isDrawXLines) {
                    mPaint.setStrokeWidth(axisLineWidth);
                    canvas.drawLine(mLeftPadding, mTopPadding, mLeftPadding, getChartHeight() - mBottomPadding, mPaint);
                    canvas.drawLine(getChartWidth() - mRightPadding, mTopPadding, getChartWidth()
                            - mRightPadding, getChartHeight() - mBottomPadding, mPaint);
                }
            }
        }

        if (isDrawYLabels || isDrawYLines) {
            if (isYAxisLhs) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                for (Double y : mYLabels) {
                    float yLineOffset = (float) (y - minY) * yFactor;
                    if (isDrawYLabels) {
                        mPaint.setStrokeWidth(axisTextStrokeWidth);
                        // The text baseline sits at the height of the grid line. With RIGHT
                        // alignment the text ends axisTextPadding to the left of the plot.
                        canvas.drawText(getFormattedValue(y, mYAxisFormatter), mLeftPadding - axisTextPadding, usableHeight - yLineOffset + mTopPadding, mPaint);
                    }
                    if (isDrawYLines) {
                        mPaint.setStrokeWidth(axisLineWidth);
                        canvas.drawLine(mLeftPadding, mTopPadding + (usableHeight - yLineOffset), getChartWidth()
                                - mRightPadding, mTopPadding + (usableHeight - yLineOffset), mPaint);
                    }
                }
            } else {
                mPaint.setTextAlign(Paint.Align.LEFT);
                for (Double y : mYLabels) {
                    float yLineOffset = (float) (y - minY) * yFactor;
                    if (isDrawYLabels) {
                        mPaint.setStrokeWidth(axisTextStrokeWidth);
                        canvas.drawText(getFormattedValue(y, mYAxisFormatter), getChartWidth() - mRightPadding
                                + axisTextPadding, usableHeight - yLineOffset + mTopPadding, mPaint);
                    }
                    if (isDrawYLines) {
                        mPaint.setStrokeWidth(axisLineWidth);
                        canvas.drawLine(mLeftPadding, mTopPadding + (usableHeight - yLineOffset), getChartWidth()
                                - mRightPadding, mTopPadding + (usableHeight - yLineOffset), mPaint);
                    }
                }
            }
        }
    }

    /**
     * Each series becomes one polyline with a filled dot at every point. Touch components are
     * numbered across all series in drawing order, so component k is the k-th drawn point.
     * Components are reused from earlier frames and appended only when missing. Every series must
     * be a LineSeries, because the cast below throws otherwise.
     */
    protected void drawSeries(Canvas canvas, float xPixelsPerUnit, float yFactor, float usableHeight) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * mDensity);
        
        int componentNumber = 0;
        for (Series series : mSeries) {
            Path path = new Path();
            
            mPaint.setColor(series.getColor());
            
            List<LineSeries.Point> points = ((LineSeries) series).getPoints();
            if (points.size() != 0) {
                float dx = (float) (points.get(0).x.doubleValue() - minX) * xPixelsPerUnit;
                path.moveTo(dx + mLeftPadding, usableHeight - (float) (points.get(0).y.doubleValue() - minY) * yFactor + mTopPadding);
    
                for (LineSeries.Point point : points) {
                    float dX = (float) (point.x.doubleValue() - minX) * xPixelsPerUnit;
                    float dY = (float) (point.y.doubleValue() - minY) * yFactor;
                    float cX = dX + mLeftPadding;
                    float cY = usableHeight - dY + mTopPadding;
                    path.lineTo(cX, cY);
                    mPaint.setStyle(Paint.Style.FILL);
                    // The stroke width is still 3 * mDensity, since changing the style leaves it
                    // alone, so the dot radius is 6 * mDensity.
                    float mPointCircleRadius = mPaint.getStrokeWidth() * 2f;
                    canvas.drawCircle(cX, cY, mPointCircleRadius, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    ChartComponent component;
                    if (mChartComponents.size() > componentNumber) {
                        component = mChartComponents.get(componentNumber);
                    } else {
                        component = new ChartComponent();
                        mChartComponents.add(componentNumber, component);
                    }
                    // touch area is twice the size of the drawn point
                    Path currentPath = new Path();
                    currentPath.addCircle(cX, cY, mPointCircleRadius * 2, Path.Direction.CW);
                    component.path = currentPath;
                    // The region is the square around the touch circle. At density 2 the dot
                    // radius is 12 px, so the square reaches 24 px on each side of the point.
                    component.region = new Region((int) (cX - mPointCircleRadius * 2), (int) (cY - mPointCircleRadius * 2),
                            (int) (cX + mPointCircleRadius * 2), (int) (cY + mPointCircleRadius * 2));
                    component.mSeries = series;
                    component.index = points.indexOf(point);
                    componentNumber++;
                }
                
                // Drawn after the dots, in the STROKE style restored inside the loop.
                canvas.drawPath(path, mPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ticks are made only when no labels are set, aiming for five per axis. Each setter reruns
        // the padding pass, so the usable size below is measured against the real label widths.
        if (mXLabels == null) {
            setXLabels(getLabels(minX + chartXOffset, maxX  - chartXOffset, 5, mXAxisFormatter));
        }
        if (mYLabels == null) {
            setYLabels(getLabels(minY + chartYOffset, maxY - chartYOffset, 5, mYAxisFormatter));
        }

        float usableHeight = getChartHeight() - mBottomPadding - mTopPadding;
        float usableWidth = getChartWidth() - mLeftPadding - mRightPadding;

        // Pixels per data unit: 400 px across a range of 0..8 gives 50 px per unit.
        // updateMaxMinValues keeps the range non-zero whenever it finds points.
        float xPixelsPerUnit = (float) (usableWidth / (maxX - minX));
        float yFactor = (float) (usableHeight / (maxY - minY));

        drawAxisAndLabels(canvas, xPixelsPerUnit, yFactor, usableHeight);
        drawSeries(canvas, xPixelsPerUnit, yFactor, usableHeight);

        super.onDraw(canvas);
    }

    /**
     * Widest label in pixels, as rendered by getFormattedValue; 0 for a null or empty list.
     */
    private float getMaxTextWidth(List<Double> labels, Paint p, AxisFormatter axisFormatter) {
        float max = 0;
        if (labels != null) {
            for (Double value : labels) {
                float val = p.measureText(getFormattedValue(value, axisFormatter));
                max = Math.max(max, val);
            }
        }
        return max;
    }
    
    /**
     * Removes the label space added by the last updatePaddings call, then measures it again
     * against the current labels and formatters.
     */
    protected void recalculatePaddings() {
        updatePaddings(mLeftPadding  - mYLeftLabelsPadding, mTopPadding, mRightPadding - mYRightLabelsPadding, mBottomPadding - mXLabelsPadding);
    }
    
    /**
     * Takes base paddings and adds label space to them. The Y label side gets the widest label
     * plus axisTextPadding, and the bottom gets the height of a "0" glyph plus axisTextPadding.
     * For example, a base left of 25, a widest label of 30 and a padding of 10 give mLeftPadding
     * 65. The paint gets the axis text settings first, so the measurements match
     * drawAxisAndLabels.
     */
    public void updatePaddings(float left, float top, float right, float bottom) {
        mBottomPadding = bottom;
        mTopPadding = top;
        mLeftPadding = left;
        mRightPadding = right;

        mPaint.setTextSize(axisTextSize);
        mPaint.setStrokeWidth(axisTextStrokeWidth);
        mPaint.setColor(Color.GRAY);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (isYAxisLhs) {
            mYLeftLabelsPadding = getMaxTextWidth(mYLabels, mPaint, mYAxisFormatter) + axisTextPadding;
        } else {
            mYRightLabelsPadding = getMaxTextWidth(mYLabels, mPaint, mYAxisFormatter) + axisTextPadding;
        }

        mLeftPadding += mYLeftLabelsPadding; 
        mRightPadding += mYRightLabelsPadding;

        Rect bounds = new Rect();
        mPaint.getTextBounds("0", 0, 1, bounds);
        mXLabelsPadding = bounds.height() + axisTextPadding;
        mBottomPadding += mXLabelsPadding; 
    }

    /**
     * Seeds the bounding box with the first point of the first series and widens it over every
     * point. It runs only when that first series has points; otherwise the previous range stays.
     * If every y is 5, minY becomes 4.9, maxY becomes 5.1 and chartYOffset becomes 0.1.
     */
    protected void updateMaxMinValues() {
        if (mSeries != null && mSeries.size() > 0 && ((LineSeries) mSeries.get(0)).getPoints().size() > 0) {
            minX = maxX = ((LineSeries) mSeries.get(0)).getPoints().get(0).x.doubleValue();
            minY = maxY = ((LineSeries) mSeries.get(0)).getPoints().get(0).y.doubleValue();

            for (Series s : mSeries) {
                List<LineSeries.Point> points = ((LineSeries) s).getPoints();
                for (LineSeries.Point p : points) {
                    minX = Math.min(minX, p.x.doubleValue());
                    maxX = Math.max(maxX, p.x.doubleValue());
                    minY = Math.min(minY, p.y.doubleValue());
                    maxY = Math.max(maxY, p.y.doubleValue());
                }
            }
            // widen a degenerate range so the chart has a non-zero extent
            if (minX == maxX) {
                chartXOffset += 0.1;
                minX -= 0.1;
                maxX += 0.1;
            }
            if (minY == maxY) {
                chartYOffset += 0.1;
                minY -= 0.1;
                maxY += 0.1;
            }
        }
    }
    
    /**
     * Truncates to the start of the day in the calendar's own time zone.
     */
    private static void setMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Day-aligned ticks for UNIX_TIME values, counted in days since the epoch. Both ends are
     * truncated to midnight and the first tick is the start day. The step is at least one day and
     * is rounded up to whole days. For a 10-day span with five labels: 864,000,000 / 5 - 1 is just
     * under two days, which gives a 2-day step and ticks at days 0, 2, 4, 6, 8 and 10. Spans under
     * a day get only the start tick. Other types fall back to numeric ticks.
     */
    public static List<Double> getLabelsByDays(double min, double max, int numLabels, AxisFormatter xAxisFormatter) {
        List<Double> labels = new ArrayList<Double>();
        if (xAxisFormatter.type.equals(FormatterType.UNIX_TIME)) {
            Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
            calendar.setTimeInMillis((long) (min * (24 * 60 * 60 * 1000)));
            setMidnight(calendar);
            Calendar endCalendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
            endCalendar.setTimeInMillis((long) (max * (24 * 60 * 60 * 1000)));
            setMidnight(endCalendar);
            labels.add((double) calendar.getTimeInMillis() / (24 * 60 * 60 * 1000));
            long intervalInMillis = Math.abs(endCalendar.getTimeInMillis() - calendar.getTimeInMillis());
            if (intervalInMillis >= 24 * 60 * 60 * 1000) {
                long interval = intervalInMillis / numLabels - 1;
                if (interval <= (24 * 60 * 60 * 1000)) {
                    interval = 24 * 60 * 60 * 1000;
                } else {
                    long days = (interval / (24 * 60 * 60 * 1000)) + 1;
                    interval = days * (24 * 60 * 60 * 1000);
                }
                while (calendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + interval);
                    // Truncating to midnight again after each step keeps every tick on a day
                    // boundary.
                    setMidnight(calendar);
                    if (calendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
                        labels.add((double) calendar.getTimeInMillis() / (24 * 60 * 60 * 1000));
                    }
                }
            }
        } else {
            Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "0"));
            calendar.setTimeInMillis((long) (min * 1000));
            Calendar endCalendar = Calendar.getInstance(new SimpleTimeZone(0, "0"));
            endCalendar.setTimeInMillis((long) (max * 1000));
            labels = getLabels(min, max, numLabels, null);
        }
        return labels;
    }

    /**
     * Date formatters get day ticks. Everything else gets numeric ticks from computeLabels' first
     * tick, last tick and step, with count = (last - first) / step + 1. For 0.3..9.7 with five
     * ticks, the raw step 1.88 rounds up to 2, giving 2, 4, 6 and 8. A flat range has step 0, and
     * NaN casts to 0, so there is a single tick at min. A numLabels of 0 or less gives an empty
     * list.
     */
    public static List<Double> getLabels(double min, double max, int numLabels, AxisFormatter xAxisFormatter) {
        List<Double> labels;
        if ((xAxisFormatter != null) && (xAxisFormatter.formatter instanceof SimpleDateFormat)) {
            labels = getLabelsByDays(min, max, numLabels, xAxisFormatter);
        } else {
            labels = new ArrayList<Double>();
            if (numLabels > 0) {
                FORMAT.setMaximumFractionDigits(5);
                double[] labelsAttrs = computeLabels(min, max, numLabels);
                int count = (int) ((labelsAttrs[1] - labelsAttrs[0]) / labelsAttrs[2]) + 1;
                for (int i = 0; i < count; i++) {
                    double val = labelsAttrs[0] + i * labelsAttrs[2];
                    try {
                        val = FORMAT.parse(FORMAT.format(val)).doubleValue();
                    } catch (ParseException ignore) {
                    }
                    labels.add(val);
                }
            }
        }

        return labels;
    }

    /**
     * Returns {first, last, step}. The step is the range divided by numTicks, rounded up by
     * roundUp. First and last are the step multiples inside the range. Reversed input is swapped
     * for the calculation and comes back descending with a negative step. Ends closer than the
     * tolerance give a zero step.
     */
    private static double[] computeLabels(double gmin, double gmax, int numTicks) {
        double[] array;

        if (Math.abs(gmin - gmax) < 1.0000000116860974e-07) {
            array = new double[] { gmin, gmin, 0 };
        } else {
            boolean switchVals = false;
            if (gmin > gmax) {
                double temp = gmin;
                gmin = gmax;
                gmax = temp;
                switchVals = true;
            }
            double rawInterval = Math.abs(gmin - gmax) / numTicks;
            double interval = roundUp(rawInterval);
            double intervalMin = interval * Math.ceil(gmin / interval);
            double intervalMax = interval * Math.floor(gmax / interval);
            array = switchVals ? new double[] { intervalMax, intervalMin, -1.0 * interval } : new double[] {
                    intervalMin, intervalMax, interval };
        }
        return array;
    }

    /**
     * Scales val into [1, 10) by its decimal exponent, rounds that mantissa up to 1, 2, 5 or 10,
     * then scales back. For 0.037 the exponent is -2 and the mantissa 3.7, which rounds to 5 and
     * gives 0.05.
     */
    private static double roundUp(double val) {
        int exponent = (int) Math.floor(Math.log10(val));
        double rval = val * Math.pow(10, -exponent);
        if (rval > 5d) {
            rval = 10d;
        } else if (rval > 2d) {
            rval = 5d;
        } else if (rval > 1d) {
            rval = 2d;
        }
        return rval * Math.pow(10, exponent);
    }
    
    /**
     * Label text width depends on both the labels and the formatters, so each of these setters
     * measures the paddings again.
     */
    public void setXAxisFormatter(AxisFormatter xAxisFormatter) {
        mXAxisFormatter = xAxisFormatter;
        recalculatePaddings();
    }
    
    public void setYAxisFormatter(AxisFormatter yAxisFormatter) {
        mYAxisFormatter = yAxisFormatter;
        recalculatePaddings();
    }
    
    public void setXLabels(List<Double> xLabels) {
        mXLabels = xLabels;
        recalculatePaddings();
    }
    
    public void setYLabels(List<Double> yLabels) {
        mYLabels = yLabels;
        recalculatePaddings();
    }
    
    public void setTooltipFormatter(String formatter) {
        mTooltipFormatter = formatter;
    }
    
    public String getTooltipFormatter() {
        return mTooltipFormatter;
    }
}
