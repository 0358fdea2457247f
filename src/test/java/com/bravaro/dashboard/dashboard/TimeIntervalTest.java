/*
 * Checks TimeInterval's presets and its roll against dates computed separately with java.time at a
 * fixed offset. newInterval derives today, this week's Monday and the first of the month from the
 * interval's own midnight. assertDays turns a first and a last day into the pair of epoch
 * milliseconds, from start of day to 23:59:59, that getInterval must equal. roll(true) steps
 * forward and roll(false) steps back, and the tests expect false when a step is refused.
 */
package com.bravaro.dashboard.dashboard;

import com.bravaro.core.Session;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout.TimeInterval;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The interval's presets and the arrows' roll, in whole days of the user's zone; weeks start on Monday. */
public class TimeIntervalTest extends DashboardTestBase {
    private TimeInterval interval;
    private ZoneOffset zone;
    private LocalDate today, monday, firstOfMonth;

    @Before
    public void newInterval() {   // after the app state is reset
        interval = new TimeInterval();
        // Only the raw offset is used, so the expected days ignore daylight saving; getRawOffset
        // is in milliseconds, so 7200000 gives +02:00.
        zone = ZoneOffset.ofTotalSeconds(interval.getFrom().getTimeZone().getRawOffset() / 1000);
        today = Instant.ofEpochMilli(interval.getTodayMidnight().getTimeInMillis()).atOffset(zone).toLocalDate();
        // previousOrSame keeps today when today is a Monday, so monday is always the start of the
        // current week.
        monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        firstOfMonth = today.withDayOfMonth(1);
    }

    @Test
    public void presetsCoverTodayYesterdayLastWeekAndLastMonth() {
        interval.setToday();
        assertDays(today, today);
        interval.setYesterday();
        assertDays(today.minusDays(1), today.minusDays(1));
        interval.setLastWeek();
        // Last week runs Monday to Sunday: if today is Wednesday the 10th, monday is the 8th and
        // the expected days are the 1st to the 7th.
        assertDays(monday.minusWeeks(1), monday.minusDays(1));
        interval.setLastMonth();
        assertDays(firstOfMonth.minusMonths(1), firstOfMonth.minusDays(1));
    }

    @Test
    public void rollStepsByTheIntervalSnapsToWeeksAndMonthsAndStopsAtToday() {
        // A new interval covers today, and a forward roll from it is refused and leaves the
        // interval unchanged.
        assertFalse(interval.roll(true));
        assertDays(today, today);
        assertTrue(interval.roll(false));
        assertDays(today.minusDays(1), today.minusDays(1));

        interval.setLastWeek();
        assertTrue(interval.roll(false));
        assertDays(monday.minusWeeks(2), monday.minusWeeks(1).minusDays(1));
        assertTrue(interval.roll(true) && interval.roll(true));
        assertDays(monday, today);   // this week, up to today
        assertFalse(interval.roll(true));
        assertTrue(interval.roll(false));   // back from the clipped week: a whole week again
        assertDays(monday.minusWeeks(1), monday.minusDays(1));

        interval.setLastMonth();
        assertTrue(interval.roll(false));
        assertDays(firstOfMonth.minusMonths(2), firstOfMonth.minusMonths(1).minusDays(1));

        // Three picked days form a custom range, and stepping back moves it by its own length, to
        // 8 through 6 days before today.
        interval.setCustom(Arrays.asList(pickerDay(5), pickerDay(4), pickerDay(3)));
        assertTrue(interval.roll(false));
        assertDays(today.minusDays(8), today.minusDays(6));
    }

    /** An interval made yesterday reaches today by the arrow and by the preset. */
    @Test
    public void rollAndTodayFollowTheServerClockPastMidnight() throws Exception {
        // serverTime is private, so it is set by reflection in seconds; the interval is built with
        // the clock one day (86400 s) behind, and then the clock is put back.
        Field serverTime = Session.class.getDeclaredField("serverTime");
        serverTime.setAccessible(true);
        long now = System.currentTimeMillis() / 1000;
        serverTime.set(Session.getInstance(), now - 86400);
        interval = new TimeInterval();
        serverTime.set(Session.getInstance(), now);
        // The forward roll must succeed because the interval's today is a day behind the restored
        // clock.
        assertTrue(interval.roll(true));
        assertDays(today, today);
        interval.setYesterday();
        interval.setToday();
        assertDays(today, today);
    }

    private void assertDays(LocalDate first, LocalDate last) {
        // The end is 23:59:59 with zero milliseconds, so the interval's end must fall on a whole
        // second.
        assertArrayEquals(new long[]{first.atStartOfDay().toInstant(zone).toEpochMilli(),
                last.atTime(23, 59, 59).toInstant(zone).toEpochMilli()}, interval.getInterval());
    }
}
