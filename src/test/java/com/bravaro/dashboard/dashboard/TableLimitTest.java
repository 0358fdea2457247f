/*
 * Checks the row limit on two table adapters without the dashboard: 13 geofence rows show in full
 * until a limit of 10 cuts the list to 10, and 3 unit rows under a limit of 10 stay 3.
 */
package com.bravaro.dashboard.dashboard;

import com.bravaro.dashboard.ui.adapters.UnitsTableAdapter;
import com.bravaro.dashboard.ui.adapters.VisitedGeofencesAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The table widgets' limit: at most that many rows, and all of fewer. */
public class TableLimitTest extends DashboardTestBase {

    @Test
    public void limitCapsTheRowsShown() {
        LinearListView list = new LinearListView(RuntimeEnvironment.getApplication());
        VisitedGeofencesAdapter geofences = new VisitedGeofencesAdapter(RuntimeEnvironment.getApplication(), rows(13));
        list.setAdapter(geofences);
        assertEquals(13, list.getChildCount());
        // The list shrinks without a new setAdapter, so setLimit must notify the list it feeds.
        geofences.setLimit(10);
        assertEquals(10, list.getChildCount());

        UnitsTableAdapter units = new UnitsTableAdapter(RuntimeEnvironment.getApplication(), rows(3));
        units.setLimit(10);
        // A limit above the row count leaves every row in place.
        assertEquals(3, units.getCount());
    }

    /**
     * Gson's JsonParser reads leniently, so single quotes are accepted; row i has the name "Zone
     * i" and the count i, starting from 1.
     */
    private static JsonArray rows(int count) {
        JsonArray rows = new JsonArray();
        for (int i = 1; i <= count; i++) {
            rows.add(JsonParser.parseString("{'rowValue': [{'dataType': 'NAME', 'dataValue': 'Zone " + i
                    + "'}, {'dataType': 'COUNT', 'dataValue': '" + i + "'}]}"));
        }
        return rows;
    }
}
