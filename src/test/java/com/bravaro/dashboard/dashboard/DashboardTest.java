/*
 * Tests the dashboard screen under Robolectric. The widget list must load in TITLES order, with
 * one card per grid row on a phone and two per row from 600dp, each card holding data. Every way
 * the list can fail must end in the error_loading_widgets toast with an empty grid: a rejected
 * list URL, a failed or hashless auth reply, and a list reply without data. The last test leaves
 * the screen while a held reply is pending and catches uncaught exceptions from any thread.
 */
package com.bravaro.dashboard.dashboard;

import android.widget.LinearLayout;

import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.ReplyServer;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.jalberix.graph.ChartGroupView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The widget list, its order and rows, each widget's data; a failed list. */
public class DashboardTest extends DashboardTestBase {

    @Test
    public void widgetsLoadInOrderOneARowWithTheirData() {
        // Yesterday has data, so no widget may show the no-data text.
        MainActionBarActivity activity = openYesterday();
        List<String> titles = new ArrayList<>();
        for (WidgetLayout w : widgets(activity)) {
            titles.add(title(w));
            assertFalse(title(w), showsNoData(w));
        }
        assertEquals(Arrays.asList(TITLES), titles);
        // On a phone the grid holds the cards directly, one per row, so its child count equals the
        // number of titles.
        assertEquals(TITLES.length, grid(activity).getChildCount());
        assertEquals(10, rows(widget(activity, "Units")));
        assertNotNull(find(content(widget(activity, "Mileage / Fuel")), ChartGroupView.class));
    }

    /**
     * The sw600dp qualifier selects the wide layout.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void dualPaneHasTwoARowAndUnitsFullWidth() {
        MainActionBarActivity activity = openYesterday();
        LinearLayout grid = grid(activity);
        // Seven widgets give Units alone plus three rows of two, so the grid has 4 children.
        assertEquals(4, grid.getChildCount());
        WidgetLayout units = (WidgetLayout) grid.getChildAt(0);
        assertEquals("Units", title(units));
        assertEquals(grid.getWidth(), units.getWidth());
        String[][] rows = {{TITLES[1], TITLES[2]}, {TITLES[3], TITLES[4]}, {TITLES[5], TITLES[6]}};
        for (int i = 0; i < rows.length; i++) {
            // Row containers start at index 1 because Units sits at index 0.
            LinearLayout row = (LinearLayout) grid.getChildAt(i + 1);
            assertEquals(2, row.getChildCount());
            for (int j = 0; j < 2; j++) {
                WidgetLayout w = (WidgetLayout) row.getChildAt(j);
                assertEquals(rows[i][j], title(w));
                // Each card is at most half the grid; with a grid width of 1001 the limit is 500
                // by integer division.
                assertTrue(w.getWidth() > 0 && w.getWidth() <= grid.getWidth() / 2);
            }
        }
    }

    @Test
    public void failedListShowsErrorLoadingWidgets() {
        MainActionBarActivity activity = signIn(startIntent()
                .putExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL, server.baseUrl() + "/rejected")).get();
        // The toast comes after the asynchronous load, so it is polled.
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_loading_widgets), ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(activity).getChildCount());
    }

    /** A failed auth hash, one without a hash and a list reply without data each show the error too. */
    @Test
    public void failedOrEmptyHashAndListWithoutDataShowErrorLoadingWidgets() throws Exception {
        // Opening the dashboard first sets dashboardIntent, which each failing attempt below
        // reuses.
        openDashboard();
        try (ReplyServer noHash = new ReplyServer("{}", false); ReplyServer noData = new ReplyServer("{\"error\":1}", false)) {
            Session.getInstance().initSession(server.baseUrl() + "/gone");
            assertLoadFails();
            Session.getInstance().initSession(noHash.url());
            assertLoadFails();
            // The session is valid again, so only the list URL returning {"error":1} can cause
            // this failure.
            Session.getInstance().initSession(server.baseUrl());
            Constants.dashboardApiUrl = noData.url();
            assertLoadFails();
        }
    }

    private void assertLoadFails() {
        // Both are reset so that the toast and the grid checked here come from this attempt only.
        Dashboard.clearWidgets();
        ShadowToast.reset();
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class, dashboardIntent).setup().get();
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_loading_widgets), ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(activity).getChildCount());
    }

    /** Leaving the dashboard while its widget list is on the way crashes nothing. */
    @Test
    public void leavingBeforeTheListArrivesCrashesNothing() throws Exception {
        // The handler may add from a background thread while the test thread reads, hence a
        // copy-on-write list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // This server holds its reply until release, so the activity is destroyed while the list
        // is still pending.
        try (ReplyServer held = new ReplyServer("{\"data\":{\"widgets\":{}}}", true)) {
            signIn(startIntent().putExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL, held.url()))
                    .pause().stop().destroy();
            held.release();
            waitFor("the list", () -> held.answered.get() == 1);
            // The extra half second lets callbacks for the reply run against the destroyed screen
            // before crashes are checked.
            Thread.sleep(500);
        }
        assertEquals(Collections.emptyList(), crashes);
    }
}
