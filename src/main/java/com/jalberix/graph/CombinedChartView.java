/*
 * Draws two charts over one shared axis system. A CombineType builds the first and second chart,
 * and their series are merged into this view's mSeries. Both charts are widened to a common X
 * range and offset, then given matching labels and padding. Each redraw paints both charts onto
 * the same canvas and gathers their components. The constructor's order matters: ranges are
 * equalized before labels are computed, and formatters are set before initLabels, which reads the
 * charts' formatter fields when generating labels.
 */
package com.jalberix.graph;

import android.content.Context;
import android.graphics.Canvas;

import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * View which represents 2 separate charts on one axis system
 */

public class CombinedChartView extends ChartView {

    /**
     * The first word of each constant names the kind of the first chart and the second word the
     * kind of the second chart.
     */
    public enum CombineType {
        LINE_LINE, LINE_BAR, BAR_LINE, BAR_BAR;

        /**
         * LINE_LINE and LINE_BAR give a plain line chart, and BAR_LINE gives a stacked vertical
         * bar chart. BAR_BAR gives the same bar chart but with mCombineOffset set.
         */
        public LineChartView getFirstChartView(Context context, List<LineSeries> series) {
            LineChartView chartView;
            if (this.equals(LINE_LINE) || this.equals(LINE_BAR)) {
                chartView = new LineChartView(context, series);
            } else if (this.equals(BAR_BAR)) {
                chartView = new BarChartView(context, series, BarChartView.Orientation.VERTICAL,
                        BarChartView.BarType.STACKED);
                ((BarChartView)chartView).mCombineOffset = true;
            } else {
                chartView = new BarChartView(context, series, BarChartView.Orientation.VERTICAL,
                        BarChartView.BarType.STACKED);
            }
            return chartView;
        }

        /**
         * This mirrors getFirstChartView. Under BAR_BAR the second bar chart differs from the
         * first only in also setting isLeftToRight.
         */
        public LineChartView getSecondChartView(Context context, List<LineSeries> series) {
            LineChartView chartView;
            if (this.equals(LINE_LINE) || this.equals(BAR_LINE)) {
                chartView = new LineChartView(context, series);
            } else if (this.equals(BAR_BAR)) {
                chartView = new BarChartView(context, series, BarChartView.Orientation.VERTICAL,
                        BarChartView.BarType.STACKED);
                ((BarChartView)chartView).mCombineOffset = true;
                ((BarChartView)chartView).isLeftToRight = true;
            } else {
                chartView = new BarChartView(context, series, BarChartView.Orientation.VERTICAL,
                        BarChartView.BarType.STACKED);
            }
            return chartView;
        }
    }

    /**
     * onDraw reads this to decide which chart is painted first.
     */
    private CombineType mCombineType;

    private LineChartView mFirstChart;
    private LineChartView mSecondChart;

    public CombinedChartView(
            Context context,
            CombineType combineType,
            List<LineSeries> firstSeries,
            List<LineSeries> secondSeries,
            LineChartView.AxisFormatter xAxisFormatter,
            LineChartView.AxisFormatter leftYAxisFormatter,
            LineChartView.AxisFormatter rightYAxisFormatter, List<Double> xCustomLabels,
            List<Double> leftYCustomLabels,
            List<Double> rightYCustomLabels    ) {
        super(context);
        // The first series are copied into a new list and the second ones appended, so firstSeries
        // itself is not changed and the first chart's series come first.
        List<LineSeries> allSeries = new ArrayList<>(firstSeries);
        allSeries.addAll(secondSeries);
        mSeries = allSeries;
        mCombineType = combineType;
        mFirstChart = combineType.getFirstChartView(context, firstSeries);
        mSecondChart = combineType.getSecondChartView(context, secondSeries);
        // This must run before initLabels, because default labels are derived from the minX and
        // maxX values that this step overwrites.
        equalizeChartViews();
        mFirstChart.setXAxisFormatter(xAxisFormatter);
        mSecondChart.setXAxisFormatter(xAxisFormatter);
        mFirstChart.setYAxisFormatter(leftYAxisFormatter);
        mSecondChart.setYAxisFormatter(rightYAxisFormatter);
        initLabels(xCustomLabels, leftYCustomLabels, rightYCustomLabels);
        mFirstChart.setParentChartView(this);
        mSecondChart.setParentChartView(this);
    }

    /**
     * The first chart is checked first, so a series found in both charts gets the first chart's
     * formatter. The method returns null if neither chart's mSeries contains the series.
     */
    public String getTooltipFormatterBySeries(Series series) {
        String tooltipFormatter = null;
        if (mFirstChart.mSeries.contains(series)) {
            tooltipFormatter = mFirstChart.getTooltipFormatter();
        } else if (mSecondChart.mSeries.contains(series)) {
            tooltipFormatter = mSecondChart.getTooltipFormatter();
        }
        return tooltipFormatter;
    }

    public void setTooltipFormatters(String firstChartFormatter, String secondChartFormatter) {
        mFirstChart.setTooltipFormatter(firstChartFormatter);
        mSecondChart.setTooltipFormatter(secondChartFormatter);
    }

    /**
     * Afterwards both charts share the widest X range and the larger X offset. For example, a
     * first chart spanning 0..10 with offset 0.5 and a second spanning 2..12 with offset 1 both
     * end up with 0..12 and offset 1. Because only min and max are taken, which chart is treated
     * as main does not change the result.
     */
    private void equalizeChartViews() {
        LineChartView mainChart = mFirstChart;
        LineChartView secondaryChart = mSecondChart;

        if (mSecondChart instanceof BarChartView) {
            mainChart = mSecondChart;
            secondaryChart = mFirstChart;
        }

        double absoluteMinX = Math.min(secondaryChart.minX, mainChart.minX);
        double absoluteMaxX = Math.max(secondaryChart.maxX, mainChart.maxX);

        double maxXOffset = Math.max(secondaryChart.chartXOffset, mainChart.chartXOffset);
        secondaryChart.chartXOffset = maxXOffset;
        mainChart.chartXOffset = maxXOffset;

        secondaryChart.minX = absoluteMinX;
        mainChart.minX = absoluteMinX;
        secondaryChart.maxX = absoluteMaxX;
        mainChart.maxX = absoluteMaxX;
    }

    private void initLabels(
            List<Double> xCustomLabels,
            List<Double> leftYCustomLabels,
            List<Double> rightYCustomLabels) {
        // The second chart's Y axis goes on the right, and it draws no grid lines or X labels, so
        // the first chart alone supplies the shared grid and X axis.
        mSecondChart.isYAxisLhs = false;

        mSecondChart.isDrawYLines = false;
        mSecondChart.isDrawXLines = false;
        mSecondChart.isDrawXLabels = false;

        // Without custom labels, the offset is trimmed from both ends of the X range. With minX 0,
        // maxX 12 and offset 1, labels are generated over 1..11.
        if (xCustomLabels == null) {
            double minX = mFirstChart.minX + mFirstChart.chartXOffset;
            double maxX = mFirstChart.maxX - mFirstChart.chartXOffset;
            List<Double> xLabels = LineChartView.getLabels(minX, maxX, 5, mFirstChart.mXAxisFormatter);
            mFirstChart.setXLabels(xLabels);
        } else {
            mFirstChart.setXLabels(xCustomLabels);
        }

        // The second chart reuses the first chart's X labels, so ticks line up on the shared axis.
        mSecondChart.setXLabels(mFirstChart.mXLabels);

        if (leftYCustomLabels == null) {
            double leftYMin = mFirstChart.minY + mFirstChart.chartYOffset;
            double leftYMax = mFirstChart.maxY - mFirstChart.chartYOffset;
            List<Double> leftYlabels = LineChartView.getLabels(leftYMin, leftYMax, 5, mFirstChart.mYAxisFormatter);
            mFirstChart.setYLabels(leftYlabels);
        } else {
            mFirstChart.setYLabels(leftYCustomLabels);
        }

        // The right axis is built from the second chart's own Y range, so the two Y scales stay
        // independent.
        if (rightYCustomLabels == null) {
            double rightYMin = mSecondChart.minY + mSecondChart.chartYOffset;
            double rightYMax = mSecondChart.maxY - mSecondChart.chartYOffset;
            List<Double> rightYlabels = LineChartView.getLabels(rightYMin, rightYMax, 5, mSecondChart.mYAxisFormatter);
            mSecondChart.setYLabels(rightYlabels);
        } else {
            mSecondChart.setYLabels(rightYCustomLabels);
        }

        // Each side takes the larger padding of the two charts, and the second chart then copies
        // it, so both plot areas cover the same rectangle.
        mFirstChart.mRightPadding = Math.max(mFirstChart.mRightPadding, mSecondChart.mRightPadding);
        mFirstChart.mLeftPadding = Math.max(mFirstChart.mLeftPadding, mSecondChart.mLeftPadding);
        mFirstChart.mTopPadding = Math.max(mFirstChart.mTopPadding, mSecondChart.mTopPadding);
        mFirstChart.mBottomPadding = Math.max(mFirstChart.mBottomPadding, mSecondChart.mBottomPadding);

        mSecondChart.mRightPadding = mFirstChart.mRightPadding;
        mSecondChart.mLeftPadding = mFirstChart.mLeftPadding;
        mSecondChart.mTopPadding = mFirstChart.mTopPadding;
        mSecondChart.mBottomPadding = mFirstChart.mBottomPadding;
    }

    /**
     * Padding is removed from the view size, and the result is divided by the data range to get
     * pixels per unit. For example, a width of 1000 with 50 padding on each side leaves 900, and
     * over an X range of 0..12 that gives stepX 75.
     */
    private void drawFirstChart(Canvas canvas) {
        float drawingHeight = mFirstChart.getChartHeight() - mFirstChart.mBottomPadding - mFirstChart.mTopPadding;
        float drawingWidth = mFirstChart.getChartWidth() - mFirstChart.mLeftPadding - mFirstChart.mRightPadding;
        float stepX = (float) (drawingWidth / (mFirstChart.maxX - mFirstChart.minX));
        float stepY = (float) (drawingHeight / (mFirstChart.maxY - mFirstChart.minY));
        mFirstChart.drawAxisAndLabels(canvas, stepX, stepY, drawingHeight);
        mFirstChart.drawSeries(canvas, stepX, stepY, drawingHeight);
    }

    /**
     * The first chart's padding is used here, which equals the second chart's after initLabels.
     * stepX therefore matches the first chart, while stepY follows the second chart's own Y range.
     */
    private void drawSecondChart(Canvas canvas) {
        float drawingHeight = mSecondChart.getChartHeight() - mFirstChart.mBottomPadding - mFirstChart.mTopPadding;
        float drawingWidth = mSecondChart.getChartWidth() - mFirstChart.mLeftPadding - mFirstChart.mRightPadding;
        float stepX = (float) (drawingWidth / (mSecondChart.maxX - mSecondChart.minX));
        float stepY = (float) (drawingHeight / (mSecondChart.maxY - mSecondChart.minY));
        mSecondChart.drawAxisAndLabels(canvas, stepX, stepY, drawingHeight);
        mSecondChart.drawSeries(canvas, stepX, stepY, drawingHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For LINE_BAR the bar chart is painted first so the line lands on top of it. Components
        // are collected in the same order as they are drawn.
        if (mCombineType.equals(CombineType.LINE_BAR)) {
            drawSecondChart(canvas);
            drawFirstChart(canvas);
            linkChartComponents(mSecondChart.mChartComponents);
            linkChartComponents(mFirstChart.mChartComponents);
        } else {
            drawFirstChart(canvas);
            drawSecondChart(canvas);
            linkChartComponents(mFirstChart.mChartComponents);
            linkChartComponents(mSecondChart.mChartComponents);
        }

        // This runs only after both charts are drawn and their components are collected into
        // mChartComponents.
        super.onDraw(canvas);
    }

    /**
     * onDraw calls this on every redraw, so the contains check, which uses equals, keeps
     * components from being added twice while preserving their first-seen order.
     */
    private void linkChartComponents(List<ChartComponent> chartComponents) {
        for (ChartComponent component : chartComponents) {
            if (!mChartComponents.contains(component)) {
                mChartComponents.add(component);
            }
        }
    }
}
