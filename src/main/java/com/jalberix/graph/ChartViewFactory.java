/*
 * Static factory methods that build each chart type and return it as a ChartView, so callers can
 * hold any chart through the base type. Each method passes its arguments to the matching
 * constructor unchanged.
 */
package com.jalberix.graph;

import android.content.Context;

import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.SimpleSeries;

import java.util.List;

public class ChartViewFactory {

    public static ChartView getPieChartView(Context context, List<SimpleSeries> series) {
        return new PieChartView(context, series);
    }

    public static ChartView getLineChartView(Context context, List<LineSeries> series) {
        return new LineChartView(context, series);
    }

    /**
     * orientation chooses the axis that groups the bars, and type chooses how bars sharing a group
     * are drawn.
     */
    public static ChartView getBarChartView(Context context, List<LineSeries> series, BarChartView.Orientation orientation, BarChartView.BarType type) {
        return new BarChartView(context, series, orientation, type);
    }

    /**
     * Every argument goes to the CombinedChartView constructor in the same order, with the
     * formatters and fixed legend position lists passed through as given.
     */
    public static ChartView getCombinedChartView(Context context,
                                                 CombinedChartView.


                                                         CombineType combineType,
                                                 List<LineSeries> seriesListFirst,
                                                 List<LineSeries> seriesListSecond,
                                                 LineChartView.AxisFormatter xAxisFormatter,
                                                 LineChartView.AxisFormatter yAxisFormatter,
                                                 LineChartView.AxisFormatter y2AxisFormatter,
                                                 List<Double> fixedXLegendPositions,
                                                 List<Double> fixedYLegendPositions,
                                                 List<Double> fixedY2LegendPositions) {
        return new CombinedChartView(context,
                combineType, seriesListFirst,
                seriesListSecond,
                xAxisFormatter,
                yAxisFormatter,
                y2AxisFormatter,
                fixedXLegendPositions,
                fixedYLegendPositions,
                fixedY2LegendPositions);
    }
}
