package com.bravaro.dashboard.dashboard;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The drawer lists the widgets, and tapping one scrolls the dashboard to it. */
public class DrawerTest extends DashboardTestBase {

    @Test
    public void drawerListsTheWidgetsAndScrollsToTheTappedOne() {
        MainActionBarActivity activity = openYesterday();   // charts tall enough to scroll to any widget
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.add(drawer.getAdapter().getItem(i));
        assertEquals(Arrays.asList((Object[]) TITLES), titles);

        settle();
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        assertEquals(View.GONE, drawer.getVisibility());
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scroll_view);
        int top = widgets(activity).get(3).getTop();
        waitFor("the scroll to Engine hours", () -> {
            scroll.computeScroll(); // as each drawn frame does, which Robolectric leaves out
            return scroll.getScrollY() == top;
        });
    }
}
