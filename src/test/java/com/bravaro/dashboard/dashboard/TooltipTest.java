package com.bravaro.dashboard.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.model.SimpleSeries;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 12: tapping a chart element shows its series title and value, one tooltip at a time. */
public class TooltipTest extends DashboardTestBase {

    @Test
    public void tapOnAChartElementShowsOneTooltipWithItsTitleAndValue() {
        MainActionBarActivity activity = openYesterday();
        ChartView pie = chart(widget(activity, "Mileage"));
        // The drawing pass, which Robolectric leaves out, lays out the slices to tap.
        pie.draw(new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)));
        List<ChartView.ChartComponent> slices = new ArrayList<>(field(pie, "mChartComponents"));
        slices.sort(Comparator.comparingDouble(c -> -((SimpleSeries) c.mSeries).getValue().doubleValue()));
        ViewGroup tooltips = (ViewGroup) activity.findViewById(R.id.tooltip_layout);

        for (ChartView.ChartComponent slice : slices.subList(0, 2)) {
            tap(pie, slice.mCenter);
            assertEquals(1, tooltips.getChildCount());
            assertEquals(Arrays.asList(slice.mSeries.getTitle(), slice.mSeries.getAbsValueText()), texts(tooltips));
        }
    }

    private static void tap(ChartView view, int[] point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        settle();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) out.add(((TextView) group.getChildAt(i)).getText().toString());
            else if (group.getChildAt(i) instanceof ViewGroup) out.addAll(texts((ViewGroup) group.getChildAt(i)));
        }
        return out;
    }
}
