/*
 * Tests that changing the interval reloads the widgets for the new range. On the opening interval
 * the right arrow is refused with a toast. Preset 1 and then the left arrow each move one day
 * back, and the geofence row counts show it. The Custom preset applies a calendar range, checked
 * against the shared interval's bounds and the widgets' no-data state. The Units reply is kept
 * across reloads.
 */
package com.bravaro.dashboard.dashboard;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The interval presets, the arrows and the calendar reload the widgets for their range. */
public class IntervalTest extends DashboardTestBase {

    @Test
    public void presetsAndArrowsReloadTheNonStaticWidgets() {
        MainActionBarActivity activity = openDashboard();
        activity.findViewById(R.id.right).performClick();
        assertEquals(activity.getString(R.string.wrong_interval), ShadowToast.getTextOfLatestToast());

        String units = Dashboard.getCachedResponse("units");
        reload(activity, () -> intervalSpinner(activity).setSelection(1, false));
        assertEquals(5, rows(widget(activity, "Visited geofences"))); // data.json: 5 geofences a day ago
        // The same string object shows the Units reply was not fetched again when the interval
        // changed.
        assertSame(units, Dashboard.getCachedResponse("units"));

        reload(activity, () -> activity.findViewById(R.id.left).performClick());
        assertEquals(4, rows(widget(activity, "Visited geofences"))); // and 4 two days ago
    }

    @Test
    public void customAppliesTheRangePickedInTheCalendar() {
        MainActionBarActivity activity = openDashboard();
        pickRange(activity, 45, 40);
        assertNull(calendar(activity));
        // Picking days 45 to 40 ago yields midnight 45 days back to one second before midnight 39
        // days back, which is the last second of day 40.
        assertArrayEquals(new long[]{userMidnight(45), userMidnight(39) - 1000}, DateIntervalWidgetLayout.mTimeInterval.getInterval());
        for (String title : TITLES) {   // data.json: trips and visits go 35 days back
            // Only Units still has data; every other widget shows no-data this far back.
            assertEquals(title, !title.equals("Units"), showsNoData(widget(activity, title)));
        }
    }

    private static long userMidnight(int daysAgo) {
        // The calendar is cloned so the shared interval's today is not moved.
        Calendar user = (Calendar) DateIntervalWidgetLayout.mTimeInterval.getTodayMidnight().clone();
        user.add(Calendar.DAY_OF_YEAR, -daysAgo);
        user.set(Calendar.HOUR_OF_DAY, 0);
        user.set(Calendar.MINUTE, 0);
        user.set(Calendar.SECOND, 0);
        return user.getTimeInMillis();
    }
}
