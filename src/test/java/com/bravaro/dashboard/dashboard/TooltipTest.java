/*
 * Exercises chart touch handling, both on the dashboard's Mileage pie and on charts built directly
 * by the factory. Component centres are read by reflection from mChartComponents, which are filled
 * only by a draw pass, so each chart is drawn onto an off-screen bitmap before any tap. Taps are
 * made as a down/up pair of touch events at those centres. clicks records the series titles
 * reported by the click listener, and texts gathers a tooltip's text to compare with the series
 * title and value.
 */
package com.bravaro.dashboard.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.jalberix.graph.BarChartView;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.ChartViewFactory;
import com.jalberix.graph.model.LineSeries;
import com.jalberix.graph.model.SimpleSeries;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Tapping a chart element shows its series title and value, one tooltip at a time. */
public class TooltipTest extends DashboardTestBase {

    @Test
    public void tapOnAChartElementShowsOneTooltipWithItsTitleAndValue() {
        MainActionBarActivity activity = openYesterday();
        ChartView pie = chart(widget(activity, "Mileage"));
        // The drawing pass, which Robolectric leaves out, lays out the slices to tap.
        pie.draw(new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)));
        // The list is copied before sorting so that the chart's own list keeps its order; largest
        // value comes first, and only the first two slices are tapped.
        List<ChartView.ChartComponent> slices = new ArrayList<>(field(pie, "mChartComponents"));
        slices.sort(Comparator.comparingDouble(c -> -((SimpleSeries) c.mSeries).getValue().doubleValue()));
        ViewGroup tooltips = (ViewGroup) activity.findViewById(R.id.tooltip_layout);

        for (ChartView.ChartComponent slice : slices.subList(0, 2)) {
            tap(pie, slice.mCenter);
            // Exactly one child is expected after each tap, so the second tap must replace the
            // first tooltip rather than add a second one.
            assertEquals(1, tooltips.getChildCount());
            assertEquals(Arrays.asList(slice.mSeries.getTitle(), slice.mSeries.getAbsValueText()), texts(tooltips));
        }
    }

    @Test
    public void summarizedHorizontalBarsAnswerATap() {
        // Two series with one point each, values 5 and 3, give one summarized bar apiece.
        List<LineSeries> series = Arrays.asList(new LineSeries("Van", Arrays.asList(new LineSeries.Point(5.0, 0.0))),
                new LineSeries("Bus", Arrays.asList(new LineSeries.Point(3.0, 0.0))));
        ChartView bars = ChartViewFactory.getBarChartView(RuntimeEnvironment.getApplication(), series,
                BarChartView.Orientation.HORIZONTAL, BarChartView.BarType.SUMMARIZED);
        List<String> clicks = clicks(bars);
        // mCenter is the middle of the bar's top edge: tap just below it
        for (ChartView.ChartComponent bar : TooltipTest.<List<ChartView.ChartComponent>>field(bars, "mChartComponents")) tap(bars, new int[]{bar.mCenter[0], bar.mCenter[1] + 5});
        // The taps follow mChartComponents, so the titles are expected in series order.
        assertEquals(Arrays.asList("Van", "Bus"), clicks);
    }

    @Test
    public void aPressReleasedOutsideTheElementsIsDropped() {
        ChartView pie = ChartViewFactory.getPieChartView(RuntimeEnvironment.getApplication(),
                Arrays.asList(new SimpleSeries("Van", 1), new SimpleSeries("Bus", 3)));
        List<String> clicks = clicks(pie);
        List<ChartView.ChartComponent> slices = field(pie, "mChartComponents");
        int[] corner = {1, 1};   // outside the pie
        touch(pie, MotionEvent.ACTION_DOWN, slices.get(0).mCenter);
        // A press that starts on a slice and ends outside the pie must not click, and
        // selectedIndex must drop back to -1.
        touch(pie, MotionEvent.ACTION_UP, corner);
        assertEquals(-1, (int) field(pie, "selectedIndex"));   // no highlight left behind
        touch(pie, MotionEvent.ACTION_DOWN, corner);
        // The reverse, pressing outside and releasing on a slice, must not click either.
        touch(pie, MotionEvent.ACTION_UP, slices.get(1).mCenter);
        assertEquals(Collections.emptyList(), clicks);
    }

    /** Lays the chart out and draws it as the screen would, and lists the series of its clicks. */
    private static List<String> clicks(ChartView view) {
        List<String> out = new ArrayList<>();
        view.setOnChartClickListener((series, v, point, index) -> out.add(series.getTitle()));
        // Laying the view out at 400 by 400 gives it a size, and the draw then computes the
        // component positions that the taps rely on.
        view.layout(0, 0, 400, 400);
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        return out;
    }

    private static void touch(ChartView view, int action, int[] point) {
        long now = SystemClock.uptimeMillis();
        // Meta state is 0; touch sends a single event, so a test can pair a down and an up at
        // different points.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    private static void tap(ChartView view, int[] point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // The up event keeps the down's downTime so the two form one gesture, 50 ms long; settle
        // lets the work posted by the tap run before the assertions.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        settle();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Nested layouts are walked depth-first in child order, which the assertion of the
            // title followed by the value depends on.
            if (group.getChildAt(i) instanceof TextView) out.add(((TextView) group.getChildAt(i)).getText().toString());
            else if (group.getChildAt(i) instanceof ViewGroup) out.addAll(texts((ViewGroup) group.getChildAt(i)));
        }
        return out;
    }
}
