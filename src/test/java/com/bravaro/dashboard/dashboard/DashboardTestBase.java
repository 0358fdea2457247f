package com.bravaro.dashboard.dashboard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AppTestBase;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.jalberix.graph.ChartView;
import com.linearlistview.LinearListView;
import com.squareup.timessquare.CalendarPickerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Signs in as the app does with an active account and opens the dashboard it starts. */
public abstract class DashboardTestBase extends AppTestBase {
    static final String[] TITLES = {"Units", "Mileage", "Fuel (trucks)", "Engine hours", "Mileage / Fuel",
            "Top 5 by mileage", "Visited geofences"};

    /** The intent LoginActivity starts the dashboard with. */
    protected Intent dashboardIntent;

    protected ActivityController<MainActionBarActivity> signIn(Intent start) {
        Account account = addAccount("demo", DEMO_TOKEN);
        AccountManager.get(RuntimeEnvironment.getApplication())
                .setUserData(account, RuntimeEnvironment.getApplication().getPackageName(), "1");
        LoginActivity login = start(start).get();
        waitFor("the dashboard start", () -> shadowOf(login).peekNextStartedActivity() != null);
        dashboardIntent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActionBarActivity.class, dashboardIntent).setup();
    }

    /** Signs in and waits until every widget shows content (data or no_data_available). */
    protected MainActionBarActivity openDashboard() {
        MainActionBarActivity activity = signIn(startIntent()).get();
        waitForContent(activity);
        return activity;
    }

    /*
     * Spinners are set with setSelection(row, false): Robolectric's shadow of setSelection(row) calls the
     * listener at once and Android's layout calls it again; the two-argument form runs Android's code only.
     */

    /** The dashboard on yesterday, which has trips whatever the hour (today's start at 5 am). */
    protected MainActionBarActivity openYesterday() {
        MainActionBarActivity activity = openDashboard();
        reload(activity, () -> intervalSpinner(activity).setSelection(1, false));
        return activity;
    }

    /** Runs the action and waits until every widget has drawn new content. */
    static void reload(MainActionBarActivity activity, Runnable action) {
        List<View> before = new ArrayList<>();
        for (WidgetLayout w : widgets(activity)) before.add(content(w));
        action.run();
        waitFor("the widgets to reload", () -> {
            List<WidgetLayout> now = widgets(activity);
            for (int i = 0; i < now.size(); i++) {
                if (content(now.get(i)) == before.get(i) || now.get(i).getChildAt(1).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        });
        settle();
    }

    static Spinner intervalSpinner(MainActionBarActivity activity) {
        return find(activity.findViewById(R.id.interval_select), Spinner.class);
    }

    /** A new dashboard screen on the same sign-in, as after the app is opened again. */
    protected MainActionBarActivity reopen() {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class, dashboardIntent).setup().get();
        waitForContent(activity);
        return activity;
    }

    static void waitForContent(MainActionBarActivity activity) {
        waitFor("the widgets' content", () -> {
            List<WidgetLayout> all = widgets(activity);
            if (all.size() != TITLES.length) return false;
            for (WidgetLayout w : all) if (content(w) == null) return false;
            return true;
        });
    }

    static Dashboard dashboard(MainActionBarActivity activity) {
        return (Dashboard) activity.getSupportFragmentManager().findFragmentByTag("dashboard");
    }

    static LinearLayout grid(MainActionBarActivity activity) {
        return (LinearLayout) activity.findViewById(R.id.grid_container);
    }

    /** The widget cards in screen order, looking into the rows of two. */
    static List<WidgetLayout> widgets(MainActionBarActivity activity) {
        List<WidgetLayout> out = new ArrayList<>();
        LinearLayout grid = grid(activity);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof WidgetLayout) out.add((WidgetLayout) child);
            else if (child instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) child).getChildCount(); j++) out.add((WidgetLayout) ((LinearLayout) child).getChildAt(j));
            }
        }
        return out;
    }

    static WidgetLayout widget(MainActionBarActivity activity, String title) {
        for (WidgetLayout w : widgets(activity)) if (title.equals(title(w))) return w;
        throw new AssertionError("no widget " + title);
    }

    /** Header, progress strip, then the content that the widget loaded. */
    static View content(WidgetLayout w) {
        return w.getChildCount() > 2 ? w.getChildAt(2) : null;
    }

    static ViewGroup header(WidgetLayout w) {
        return (ViewGroup) w.getChildAt(0);
    }

    static String title(WidgetLayout w) {
        ViewGroup header = header(w);
        for (int i = header.getChildCount() - 1; i >= 0; i--) {
            if (header.getChildAt(i) instanceof TextView) return ((TextView) header.getChildAt(i)).getText().toString();
        }
        return null;
    }

    static boolean showsNoData(WidgetLayout w) {
        View c = content(w);
        return c instanceof TextView && ((TextView) c).getText().toString()
                .equals(w.getContext().getString(R.string.no_data_available));
    }

    /** The chart that a chart widget shows, or null. */
    static ChartView chart(WidgetLayout w) {
        return content(w) == null ? null : find(content(w), ChartView.class);
    }

    /** A field the app keeps to itself, read as Robolectric cannot show it otherwise. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Custom in the interval spinner, then that range in the calendar, then Apply. */
    static void pickRange(MainActionBarActivity activity, int fromDaysAgo, int toDaysAgo) {
        intervalSpinner(activity).setSelection(4, false);
        waitFor("the calendar", () -> calendar(activity) != null && calendar(activity).getView() != null);
        CalendarPickerView picker = (CalendarPickerView) calendar(activity).getView().findViewById(R.id.calendar_view);
        picker.selectDate(pickerDay(fromDaysAgo));
        picker.selectDate(pickerDay(toDaysAgo));
        reload(activity, () -> calendar(activity).getView().findViewById(R.id.apply).performClick());
    }

    static DialogFragment calendar(MainActionBarActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar");
    }

    /** The user's day, that many days back, as the picker shows it: that date at midnight on the device's clock. */
    static Date pickerDay(int daysAgo) {
        Calendar user = (Calendar) DateIntervalWidgetLayout.mTimeInterval.getTodayMidnight().clone();
        user.add(Calendar.DAY_OF_YEAR, -daysAgo);
        Calendar device = Calendar.getInstance();
        device.clear();
        device.set(user.get(Calendar.YEAR), user.get(Calendar.MONTH), user.get(Calendar.DAY_OF_MONTH));
        return device.getTime();
    }

    /** Rows the table widget shows, -1 when it shows no table. */
    static int rows(WidgetLayout w) {
        LinearListView list = content(w) == null ? null : find(content(w), LinearListView.class);
        return list == null ? -1 : list.getChildCount();
    }

    /** The first view of that type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
