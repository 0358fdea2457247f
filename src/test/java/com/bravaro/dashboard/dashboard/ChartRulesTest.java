/*
 * Tests how Chart builds series from widget JSON, picks a view for each chart type, and how
 * ChartWidget shows a pie of zeros. The helpers parse single-quoted JSON and build a mileage
 * ChartWidget whose filter JSON is optional. drawn lays out and draws a view at 400×400, then
 * counts mChartComponents, read through the base class's field helper.
 */
package com.bravaro.dashboard.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import com.bravaro.dashboard.Chart;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.bravaro.dashboard.widgets.ChartWidget;
import com.bravaro.util.DateTime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.graph.BarChartView;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.LineChartView;
import com.jalberix.graph.PieChartView;
import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.Series;
import com.jalberix.graph.model.SimpleSeries;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How Chart turns widget data into series and each chart type into its view. */
public class ChartRulesTest extends DashboardTestBase {
    /**
     * 24 × 3600 × 1000 ms.
     */
    private static final long DAY_MS = 86400000L;
    /**
     * DISTANCE raw values are in metres and FUEL raw values are plain. The 'x': 5 entry is not an
     * object, so the three expected titles show it is skipped.
     */
    private static final String TOTALS = "{'1': {'nm': 'Van', 'total': {'rawValue': 2500, 'dataValue': '2.5 km', 'dataType': 'DISTANCE'}},"
            + " '2': {'nm': 'Truck', 'total': {'rawValue': 7000, 'dataValue': '7.0 km', 'dataType': 'DISTANCE'}},"
            + " '3': {'nm': 'Bus', 'total': {'rawValue': 4, 'dataValue': '4 l', 'dataType': 'FUEL'}}, 'x': 5}";

    @Test
    public void totalsMakePieSlicesAndBarsSortedByTheFilter() {
        // With no filter, the slices keep the JSON key order.
        List<? extends Series> pie = Chart.getSeries(Chart.Type.PIE, json(TOTALS), widget(null));
        assertEquals(Arrays.asList("Van", "Truck", "Bus"), titles(pie));
        // Distance is divided by 1000: 2500 gives 2.5 and 7000 gives 7.0. Fuel's raw 4 stays 4.0.
        assertEquals(Arrays.asList(2.5f, 7.0f, 4.0f), Arrays.asList(value(pie, 0), value(pie, 1), value(pie, 2)));
        // The absolute text is the entry's dataValue as given.
        assertEquals("7.0 km", pie.get(1).getAbsValueText());

        // bar i sits at height i: the top bar is the largest for is_max, the smallest otherwise
        List<? extends Series> top = Chart.getSeries(Chart.Type.HORIZONTAL_SIMPLE_BAR, json(TOTALS), widget("{'max_min': {'is_max': true}}"));
        // With is_max true, the order is ascending by value (Van 2.5, Bus 4, Truck 7), so the
        // largest sits at the top index.
        assertEquals(Arrays.asList("Van", "Bus", "Truck"), titles(top));
        LineSeries.Point truck = ((LineSeries) top.get(2)).getPoints().get(0);
        // x is the value and y is the bar's index: Truck gives 7.0 at 2.
        assertEquals(Arrays.asList(7.0f, 2), Arrays.asList(truck.x, truck.y));
        // With is_max false, the order reverses.
        assertEquals(Arrays.asList("Truck", "Bus", "Van"),
                titles(Chart.getSeries(Chart.Type.HORIZONTAL_SIMPLE_BAR, json(TOTALS), widget("{'max_min': {'is_max': false}}"))));
    }

    @Test
    public void dailyPointsMakeLinesAndBars() {
        // Times are in seconds: t1 is 20000 days plus one hour, and t2 is one day later.
        long t1 = 20000 * 86400L + 3600, t2 = t1 + 86400;
        // Idle has no points and must be dropped.
        JsonObject data = json("{'1': {'nm': 'Van', 'data': [" + point(t1, 2500) + ", " + point(t2, 7900) + "]}, '2': {'nm': 'Idle', 'data': []}}");
        for (Chart.Type type : new Chart.Type[]{Chart.Type.LINE, Chart.Type.VERTICAL_BAR, Chart.Type.VERTICAL_SUMMARIZED}) {
            List<? extends Series> series = Chart.getSeries(type, data, widget(null));
            assertEquals(Arrays.asList("Van"), titles(series));
            LineSeries.Point second = ((LineSeries) series.get(0)).getPoints().get(1);
            // x is the day's local midnight counted in days, not the raw time.
            assertEquals(midnightInDays(t2), second.x.doubleValue(), 1e-9);
            // 7900 m becomes 7.9.
            assertEquals(7.9, second.y.doubleValue(), 1e-9);   // kilometres, as in the pie
            // xValue and yValue are the dataValue texts; point builds "d" plus the time and "7.9
            // km".
            assertEquals(Arrays.asList("d" + t2, "7.9 km"), Arrays.asList(second.xValue, second.yValue));
        }
        // Without 'total' fields, the pie has nothing to slice.
        assertTrue(Chart.getSeries(Chart.Type.PIE, data, widget(null)).isEmpty());
    }

    @Test
    public void eachTypeGetsItsViewWhichDrawsItsElements() {
        JsonObject meta = json("{'xaxis': {'type': 'UNIX_TIME', 'format': 'dd.MM'}, 'tooltip': {'format': '%s: %s'}}");
        List<? extends Series> pie = Chart.getSeries(Chart.Type.PIE, json(TOTALS), widget(null));
        ChartView pieView = Chart.getChartView(Chart.Type.PIE, pie, RuntimeEnvironment.getApplication(), meta);
        // Three slices give three elements.
        assertEquals(Arrays.<Object>asList(PieChartView.class, 3), Arrays.asList(pieView.getClass(), drawn(pieView)));
        LineChartView line = (LineChartView) Chart.getChartView(Chart.Type.LINE, bars(), RuntimeEnvironment.getApplication(), meta);
        // Two series of two points give four; the tooltip format is passed as given.
        assertEquals(Arrays.<Object>asList(LineChartView.class, 4, "%s: %s"), Arrays.asList(line.getClass(), drawn(line), line.getTooltipFormatter()));
        // bars of one position stack, except the simple bars, which show the largest only
        assertBars(Chart.Type.VERTICAL_BAR, meta, BarChartView.Orientation.VERTICAL, BarChartView.BarType.STACKED, 4);
        // Simple bars draw three: positions 1, 2 and 4 each show one bar, and position 1 keeps
        // Bus's 3 over Van's 2.
        assertBars(Chart.Type.HORIZONTAL_SIMPLE_BAR, meta, BarChartView.Orientation.HORIZONTAL, BarChartView.BarType.DEFAULT, 3);
        assertBars(Chart.Type.VERTICAL_SUMMARIZED, meta, BarChartView.Orientation.VERTICAL, BarChartView.BarType.SUMMARIZED, 4);

        // A vertical bar followed by a line pairs to BAR_LINE.
        Chart.DoubleType barLine = Chart.DoubleType.getDoubleTypeBySingleTypes(Chart.Type.VERTICAL_BAR, Chart.Type.LINE);
        assertEquals(Chart.DoubleType.BAR_LINE, barLine);
        // Both charts draw their four points, giving 8.
        ChartView both = Chart.getCombinedChartView(barLine.getCombineType(), bars(), bars(), RuntimeEnvironment.getApplication(), meta, meta);
        assertEquals(Arrays.<Object>asList(BarChartView.class, LineChartView.class, 8),
                Arrays.asList(field(both, "mFirstChart").getClass(), field(both, "mSecondChart").getClass(), drawn(both)));
    }

    @Test
    public void dayAxisOverFourMonthsStepsByWholeDays() {
        JsonObject meta = json("{'xaxis': {'type': 'UNIX_TIME', 'format': 'dd.MM'}}");
        // The x values are already in days: 20000 to 20200 spans 200 days.
        List<LineSeries> series = Arrays.asList(new LineSeries("Van", Arrays.asList(new LineSeries.Point(20000.0, 2.0), new LineSeries.Point(20200.0, 5.0))));
        LineChartView line = (LineChartView) Chart.getChartView(Chart.Type.LINE, series, RuntimeEnvironment.getApplication(), meta);
        assertEquals(2, drawn(line));
        // 200 days in five labels: a tick every 40 days
        List<Double> ticks = field(line, "mXLabels");
        // Five intervals need six ticks, one every 40 days.
        assertEquals(6, ticks.size());
        assertEquals(200, ticks.get(5) - ticks.get(0), 1e-6);
    }

    @Test
    public void pieOfZerosShowsNoData() {
        // A real activity lets the layout attach and draw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        WidgetLayout layout = new WidgetLayout(activity, new LinearLayout.LayoutParams(-1, -2));
        activity.setContentView(layout);
        ChartWidget widget = widget(null);
        widget.setLayout(layout);
        // The only total is zero.
        widget.showWidgetData("{'status': 'OK', 'data': {'1': {'nm': 'Van', 'total': {'rawValue': 0, 'dataValue': '0 km', 'dataType': 'DISTANCE'}}}}");
        // Lets queued UI work finish before checking.
        settle();
        assertTrue(showsNoData(layout));
    }

    private static void assertBars(Chart.Type type, JsonObject meta, BarChartView.Orientation orientation,
                                   BarChartView.BarType barType, int elements) {
        ChartView view = Chart.getChartView(type, bars(), RuntimeEnvironment.getApplication(), meta);
        assertEquals(Arrays.<Object>asList(BarChartView.class, orientation, barType, elements),
                Arrays.<Object>asList(view.getClass(), field(view, "mOrientation"), field(view, "mType"), drawn(view)));
    }

    /** Draws the chart as the screen would, and counts the elements it made tappable. */
    private static int drawn(ChartView view) {
        // Without a layout the view has no size to draw into.
        view.layout(0, 0, 400, 400);
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        return ((List<?>) field(view, "mChartComponents")).size();
    }

    private static List<LineSeries> bars() {
        List<LineSeries> out = new ArrayList<>();
        // Van and Bus share position 1; the other positions are 2 and 4.
        out.add(new LineSeries("Van", new ArrayList<>(Arrays.asList(new LineSeries.Point(1.0, 2.0), new LineSeries.Point(2.0, 5.0)))));
        out.add(new LineSeries("Bus", new ArrayList<>(Arrays.asList(new LineSeries.Point(1.0, 3.0), new LineSeries.Point(4.0, 2.0)))));
        return out;
    }

    private static ChartWidget widget(String filters) {
        // A null filter passes no filter object.
        return new ChartWidget("mileage", false, "plot", "avl_unit", filters == null ? null : json(filters), "Mileage", "mileage", 2, null);
    }

    private static JsonObject json(String text) {
        // Gson's parseString is lenient, so single-quoted keys and strings parse.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String point(long time, long metres) {
        // Integer division first, then /10.0: 7900 / 100 gives 79, and 79 / 10.0 gives 7.9 km.
        return "{'time': {'rawValue': " + time + ", 'dataValue': 'd" + time + "'}, 'data': {'rawValue': " + metres
                + ", 'dataValue': '" + metres / 100 / 10.0 + " km', 'dataType': 'DISTANCE'}}";
    }

    /** The start of time's day in the user's zone, in days since 1970. */
    private static double midnightInDays(long time) {
        // The zone's offset in ms at that instant, daylight time included.
        long offset = DateTime.getSimpleTimeZone().getOffset(time * 1000);
        // Shifts to local time, floors to a whole day, then shifts back. At offset 0, t2 gives
        // 20001.0; floorDiv also rounds negative values down.
        return (Math.floorDiv(time * 1000 + offset, DAY_MS) * DAY_MS - offset) / (double) DAY_MS;
    }

    private static float value(List<? extends Series> series, int i) {
        // Pie slices are SimpleSeries.
        return ((SimpleSeries) series.get(i)).getValue().floatValue();
    }

    private static List<String> titles(List<? extends Series> series) {
        List<String> out = new ArrayList<>();
        for (Series s : series) out.add(s.getTitle());
        return out;
    }
}
