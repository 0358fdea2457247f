/*
 * Drives the dashboard's table widgets through the screen: it opens the dashboard, finds a widget
 * by its title, counts its rows, and taps its show-all and header buttons. showAllAndBack is the
 * shared route into a full table and back again, and it returns the table's adapter count so a
 * test can compare that count with the button's label. cached looks for a downloaded icon file in
 * either of the two places where the adapter may keep it. Two tests build the adapter directly or
 * clear the widgets' answers, to reach races that normal use of the screen would not show.
 */
package com.bravaro.dashboard.dashboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.adapters.UnitsTableAdapter;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.fragments.UnitsTable;
import com.bravaro.dashboard.ui.fragments.VisitedGeofencesTable;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.bravaro.dashboard.widgets.Widget;
import com.google.gson.JsonParser;
import com.linearlistview.LinearListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The table widgets, their full screens, and the header buttons metainfo asks for. */
public class TableWidgetTest extends DashboardTestBase {

    /**
     * The widget shows ten rows, while both the button label and the full table count all thirteen
     * units.
     */
    @Test
    public void unitsShowTenRowsWithIconsAndShowAllOpensTheFullTable() {
        MainActionBarActivity activity = openDashboard();
        WidgetLayout units = widget(activity, "Units");
        assertEquals(10, rows(units));
        LinearListView list = find(content(units), LinearListView.class);
        // Icons arrive asynchronously, so the condition is retried until every one of the ten rows
        // has a bitmap in its icon view.
        waitFor("the unit icons", () -> {
            for (int i = 0; i < 10; i++) {
                ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.icon);
                if (((BitmapDrawable) icon.getDrawable()).getBitmap() == null) return false;
            }
            return true;
        });
        // Each of the ten icons shown, from 101.png to 110.png, must also have been stored on disk
        // under its encoded address.
        for (int id = 101; id <= 110; id++) assertTrue("icon " + id, cached(server.baseUrl() + "/icons/" + id + ".png"));

        Button showAll = find(content(units), Button.class);
        assertEquals(activity.getString(R.string.show_all_units, 13), showAll.getText().toString());
        // The units adapter count is compared with 13 as it is, while the geofence tests below
        // subtract one header row.
        assertEquals(13, showAllAndBack(activity, showAll, UnitsTable.class));
    }

    @Test
    public void geofencesShowTenRowsAndShowAllOpensTheFullTable() {
        MainActionBarActivity activity = openDashboard();
        // The picked range must yield more than ten geofences, as checked below, so that the
        // widget has to cut its list to ten.
        pickRange(activity, 7, 1);
        WidgetLayout geofences = widget(activity, "Visited geofences");
        assertEquals(10, rows(geofences));
        Button showAll = find(content(geofences), Button.class);
        // The expected label is built from the full table's count rather than a fixed number,
        // since the count depends on the range picked.
        int all = showAllAndBack(activity, showAll, VisitedGeofencesTable.class) - 1; // less the header row
        assertTrue(all > 10);
        assertEquals(activity.getString(R.string.show_all_geofences, all), showAll.getText().toString());
    }

    @Test
    public void refreshReloadsAndHideIsRemembered() {
        MainActionBarActivity activity = openDashboard();
        // Header buttons follow each widget's metainfo: Mileage has neither button, Visited
        // geofences has only hide/show, and Units has both.
        assertNull(widget(activity, "Mileage").findViewById(R.id.refresh_button));
        assertNull(widget(activity, "Mileage").findViewById(R.id.hide_show_button));
        WidgetLayout geofences = widget(activity, "Visited geofences");
        assertNull(geofences.findViewById(R.id.refresh_button));
        assertNotNull(geofences.findViewById(R.id.hide_show_button));
        WidgetLayout units = widget(activity, "Units");
        // The cached answer is held by reference, so assertNotSame proves that the refresh stored
        // a new response object, not merely equal text.
        String response = Dashboard.getCachedResponse("units");
        // A finished refresh is detected by the content view being replaced, so the old view is
        // kept to compare against.
        View content = content(units);
        units.findViewById(R.id.refresh_button).performClick();
        waitFor("the units again", () -> content(units) != content);
        assertNotSame(response, Dashboard.getCachedResponse("units"));

        units.findViewById(R.id.hide_show_button).performClick();
        assertEquals(View.GONE, content(units).getVisibility());
        // The hidden state must survive the screen being rebuilt, and a click on the new widget's
        // button must show the content again.
        WidgetLayout unitsAgain = widget(reopen(), "Units");
        assertEquals(View.GONE, content(unitsAgain).getVisibility());
        unitsAgain.findViewById(R.id.hide_show_button).performClick();
        assertEquals(View.VISIBLE, content(unitsAgain).getVisibility());
    }

    @Test
    public void aRowBoundAgainKeepsItsNewUnitsIconWhenTheOldDownloadEnds() throws Exception {
        // A bare Activity and an adapter with two IMAGE rows let one row view be bound again, as a
        // list does when it recycles a row while scrolling.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        String icon = server.baseUrl() + "/icons/";
        UnitsTableAdapter adapter = new UnitsTableAdapter(activity, JsonParser.parseString("[{'rowValue': [{'dataType': 'IMAGE', 'dataValue': '"
                + icon + "101.png'}]}, {'rowValue': [{'dataType': 'IMAGE', 'dataValue': '" + icon + "102.png'}]}]").getAsJsonArray());
        View row = adapter.getView(1, null, parent);
        parent.addView(row);
        waitFor("icon 102", () -> icon(row) != null);
        adapter.getView(0, row, parent); // 101's icon is downloaded while the row, scrolled, shows 102 again
        // After binding row 0 and then row 1 again, the row must end up on icon 102; shown is that
        // bitmap.
        adapter.getView(1, row, parent);
        Bitmap shown = icon(row);
        waitFor("icon 101", () -> cached(icon + "101.png"));
        // The pause and the settle give the finished 101 download time to deliver its result, so a
        // wrong overwrite of the row would show before assertSame.
        Thread.sleep(200);
        settle();
        assertSame(shown, icon(row));
    }

    @Test
    public void fullTablesLoadWithoutTheWidgetsAnswersAndMayBeLeftBeforeTheirOwn() throws Exception {
        // Exceptions that escape on any thread are captured here so the test can assert there were
        // none; the previous handler is restored in finally so that later tests are not affected.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            MainActionBarActivity activity = openDashboard();
            pickRange(activity, 7, 1);
            Button showAll = find(content(widget(activity, "Visited geofences")), Button.class);
            dashboard(activity).clearDynamicWidgets(); // as a new interval does before the widgets answer
            int all = showAllAndBack(activity, showAll, VisitedGeofencesTable.class) - 1;
            assertEquals(activity.getString(R.string.show_all_geofences, all), showAll.getText().toString());

            for (Fragment table : new Fragment[]{new UnitsTable(), new VisitedGeofencesTable()}) {
                // Every widget's response is nulled before each full table opens, so the table
                // cannot use the widgets' answers; going back at once leaves its own load still
                // running.
                for (Widget w : DashboardTestBase.<List<Widget>>field(dashboard(activity), "widgets")) w.setResponse(null);
                activity.changeContent(table);
                activity.getSupportFragmentManager().executePendingTransactions();
                activity.onBackPressed();
            }
            waitForContent(activity);
            // After the pause and the settle, late callbacks from the abandoned loads have had
            // their turn, so any exception they threw is now in crash.
            Thread.sleep(500);
            settle();
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static Bitmap icon(View row) {
        // The cast assumes that the icon view holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
    }

    /** Opens the full table, and returns to the dashboard; gives the full table's row count. */
    private static int showAllAndBack(MainActionBarActivity activity, Button showAll, Class<?> screen) {
        showAll.performClick();
        // Both checks are needed: the fragment can be in place before its list has an adapter, and
        // getCount would then throw a NullPointerException.
        waitFor("the full table", () -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        int rows = ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount();

        // The method goes on to assert that back lands on the visible dashboard, so every caller
        // also checks the return.
        activity.onBackPressed();
        waitForContent(activity);
        assertTrue(dashboard(activity).isVisible());
        assertFalse(screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return rows;
    }

    /** The adapter keeps icons under their encoded address, on external storage when mounted. */
    private static boolean cached(String url) {
        // URLEncoder turns the whole address into one file name; for example ':' becomes %3A and
        // '/' becomes %2F.
        String name = URLEncoder.encode(url, StandardCharsets.UTF_8);
        // The external location is a hidden folder named after the app_name string; the cache
        // directory is the other place, and a file in either one counts.
        File external = new File(android.os.Environment.getExternalStorageDirectory(),
                "." + RuntimeEnvironment.getApplication().getString(R.string.app_name));
        return new File(external, name).exists() || new File(RuntimeEnvironment.getApplication().getCacheDir(), name).exists();
    }
}
