/*
 * Tests, under Robolectric, that a chart widget draws the chart type picked in its header spinner
 * and keeps that choice for a new dashboard screen on the same sign-in. Each of the first two
 * tests opens the dashboard on yesterday, changes a spinner, and polls until the redraw lands. It
 * then calls reopen and checks the new screen's chart views and spinner selections. The last test
 * builds a DoubleChartWidget by hand on a bare Activity and feeds it replies that must end in the
 * no-data text.
 */
package com.bravaro.dashboard.dashboard;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bravaro.dashboard.Chart;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.bravaro.dashboard.widgets.DoubleChartWidget;
import com.jalberix.graph.ChartView;
import com.jalberix.graph.CombinedChartView;
import com.jalberix.graph.LineChartView;
import com.jalberix.graph.PieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chart type picked in a widget's header spinner is drawn and remembered. */
public class ChartWidgetTest extends DashboardTestBase {

    @Test
    public void chartTypeFromTheHeaderSpinnerIsDrawnAndRememberedPerWidget() {
        // Before the spinner changes it, the default for Mileage is a pie chart.
        MainActionBarActivity activity = openYesterday();
        WidgetLayout mileage = widget(activity, "Mileage");
        assertEquals(PieChartView.class, chart(mileage).getClass());
        ((Spinner) header(mileage).getChildAt(0)).setSelection(Chart.Type.LINE.ordinal(), false);
        // chart() is null while a widget has no content, so null is checked before getClass during
        // the asynchronous redraw.
        waitFor("a line chart", () -> chart(mileage) != null && chart(mileage).getClass() == LineChartView.class);

        // reopen builds a fresh activity from the saved dashboardIntent, so a line chart there
        // must come from the remembered choice and not from the old view.
        MainActionBarActivity again = reopen();
        WidgetLayout mileageAgain = widget(again, "Mileage");
        assertEquals(LineChartView.class, chart(mileageAgain).getClass());
        assertEquals(Chart.Type.LINE, ((Spinner) header(mileageAgain).getChildAt(0)).getSelectedItem());
        // The other pie widget stays a pie, so the choice is stored per widget.
        assertEquals(PieChartView.class, chart(widget(again, "Top 5 by mileage")).getClass());
    }

    @Test
    public void doubleChartDrawsTwoSeriesEachTypedByItsOwnSpinner() {
        MainActionBarActivity activity = openYesterday();
        WidgetLayout both = widget(activity, "Mileage / Fuel");
        ChartView before = chart(both);
        // The combined chart holds two series, and its first sub-chart is a line before anything
        // changes.
        assertEquals(2, before.getSeries().size());
        assertEquals(LineChartView.class, field(before, "mFirstChart").getClass());
        ((Spinner) both.findViewById(R.id.second_chart_type_spinner)).setSelection(0, false); // LINE
        // Any redraw gives a new chart object, so object identity with the old chart is the
        // signal.
        waitFor("the redrawn chart", () -> chart(both) != before);

        MainActionBarActivity again = reopen();
        WidgetLayout bothAgain = widget(again, "Mileage / Fuel");
        CombinedChartView chart = (CombinedChartView) chart(bothAgain);
        assertEquals(2, chart.getSeries().size());
        assertEquals(LineChartView.class, field(chart, "mFirstChart").getClass());
        assertEquals(LineChartView.class, field(chart, "mSecondChart").getClass());
        assertEquals(Chart.Type.LINE, ((Spinner) bothAgain.findViewById(R.id.first_chart_type_spinner)).getSelectedItem());
        assertEquals(Chart.Type.LINE, ((Spinner) bothAgain.findViewById(R.id.second_chart_type_spinner)).getSelectedItem());
    }

    @Test
    public void doubleChartAnswerWithoutASecondChartOrNotJsonShowsNoData() {
        // A bare Activity keeps the dashboard and server out of this test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One reply has only a first_chart, and the other is not JSON at all.
        for (String answer : new String[]{"{'status': 'OK', 'first_chart': {'title': 'Mileage', 'data': []}}", "Internal Server Error"}) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            WidgetLayout layout = new WidgetLayout(activity, new LinearLayout.LayoutParams(-1, -2));
            activity.setContentView(layout);
            DoubleChartWidget widget = new DoubleChartWidget("mileage_fuel", false, "double_chart", "avl_unit", null, "Mileage / Fuel", "mileage_fuel", 5, null);
            widget.setLayout(layout);
            widget.showWidgetData(answer);
            settle();
            // The reply is the assertion message, so a failure names the reply that broke it.
            assertTrue(answer, showsNoData(layout));
        }
    }
}
