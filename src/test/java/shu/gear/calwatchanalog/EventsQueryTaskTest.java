/*
 * Exercises EventsQueryTask against an in-memory calendar provider: which rows it drops, how it
 * orders the rest, how it shifts UTC starts and where it places recurring events. setUp pins the
 * default time zone and inserts calendar 1. add inserts event rows whose instance window lies one
 * to two hours ahead. load runs the task's background step directly and reduces each event to
 * "title@startTime". Each test compares those strings with starts computed from the same now.
 */
package shu.gear.calwatchanalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EventsQueryTaskTest {
    private static final long HOUR = 3600000, DAY = 24 * HOUR;
    /**
     * Kept so tearDown can restore the JVM-wide default that setUp and one test change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CalendarProvider provider;
    /**
     * Read once in setUp so every row and every expected start derives from the same instant.
     */
    private long now;

    /**
     * Takes alternating key/value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException. A later duplicate key overwrites an earlier one.
     */
    static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.putObject((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Before
    public void setUp() {
        // A fixed offset with no daylight saving makes the UTC shift exactly two hours on any
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        provider = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        provider.insert(Calendars.CONTENT_URI, row("_id", 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** An event of calendar 1 whose instance lies in the next hours; more pairs override. */
    private void add(String title, long dtstart, Object... more) {
        ContentValues values = row("calendar_id", 1, "title", title, "dtstart", dtstart, "dtend", dtstart + HOUR,
                "begin", now + HOUR, "end", now + 2 * HOUR);
        // putAll after the defaults lets a caller's pair replace any default column, such as
        // "dtend", null for the recurring rows.
        values.putAll(row(more));
        provider.insert(Events.CONTENT_URI, values);
    }

    private List<String> load() {
        // Runs on the test thread with null as the second constructor argument, so no looper
        // pumping is needed.
        return new EventsQueryTask(RuntimeEnvironment.getApplication(), null).doInBackground().stream()
                .map(event -> event.title + "@" + event.startTime).collect(Collectors.toList());
    }

    @Test
    public void dropsHiddenDeletedCancelledDeclinedAndSortsAllDayFirst() {
        provider.insert(Calendars.CONTENT_URI, row("_id", 2, "visible", 0));
        long t = now + HOUR;
        add("hidden", t, "calendar_id", 2);
        add("deleted", t, "deleted", 1);
        add("cancelled", t, "eventStatus", Events.STATUS_CANCELED);
        add("declined", t, "selfAttendeeStatus", Attendees.ATTENDEE_STATUS_DECLINED);
        add("later", t + 1);
        add("timed", t);
        add("allDay", t, "allDay", 1);
        add("allDay2", t, "allDay", 1);
        // Each dropped row differs from a kept one in a single column. The all-day rows come first
        // in insertion order, then the timed rows by start.
        assertEquals(Arrays.asList("allDay@" + t, "allDay2@" + t, "timed@" + t, "later@" + (t + 1)), load());
    }

    @Test
    public void utcStartMovesByTheOffsetInForceThen() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        long summerMidnightUtc = Instant.parse("2026-07-01T00:00:00Z").toEpochMilli();
        add("summer", summerMidnightUtc, "eventTimezone", "UTC", "allDay", 1);
        // Berlin is on UTC+2 in July, so the midnight UTC start becomes 22:00 local the evening
        // before, two hours earlier.
        assertEquals(Arrays.asList("summer@" + (summerMidnightUtc - 2 * HOUR)), load());
    }

    @Test
    public void shiftsUtcAndMovesRecurringEventsNearToday() {
        Calendar c = Calendar.getInstance();
        // Taken before c moves, because the expected monthly date depends on whether today is the
        // 1st.
        boolean firstDay = c.get(Calendar.DAY_OF_MONTH) == 1;
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        // c holds today at 10:00:00.000 local. tomorrowAtTen, that plus one day, is where the
        // first-Monday monthly rule started eight days ago is expected.
        long tomorrowAtTen = c.getTimeInMillis() + DAY;
        c.add(Calendar.DATE, -8);
        add("byDay", c.getTimeInMillis(), "rrule", "FREQ=MONTHLY;BYDAY=1MO", "dtend", null);
        c.add(Calendar.DATE, 8);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // After day 1 is set, thisMonth and nextMonth are the 1st of this and of next month at
        // 10:00. The yearly and monthly rows then start two years back from those dates.
        long thisMonth = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        long nextMonth = c.getTimeInMillis();
        c.add(Calendar.YEAR, -2);
        add("yearlyOtherMonth", c.getTimeInMillis(), "rrule", "FREQ=YEARLY", "dtend", null);
        add("monthly", c.getTimeInMillis(), "rrule", "FREQ=MONTHLY", "dtend", null);
        c.add(Calendar.MONTH, -1);
        add("yearly", c.getTimeInMillis(), "rrule", "FREQ=YEARLY", "dtend", null);
        for (int copy = 0; copy < 2; copy++) {
            // Two identical rows. The expectation holds one instance at now + 1 h and another a
            // day later.
            add("daily", now + HOUR - 10 * DAY, "rrule", "FREQ=DAILY", "dtend", null, "duration", "PT1H");
        }
        add("ended", now - 2 * HOUR - 10 * DAY, "rrule", "FREQ=WEEKLY", "dtend", null, "duration", "PT1H");
        add("utc", now + HOUR, "eventTimezone", "UTC");

        // A set ignores order, and all eight strings differ, including the two daily ones, so none
        // collapses. "ended" started at now − 2 h ten days ago and is expected at now + 22 h, that
        // time of day tomorrow. "utc" comes two hours early from the GMT+2 default.
        assertEquals(new HashSet<>(Arrays.asList("byDay@" + tomorrowAtTen, "yearlyOtherMonth@" + nextMonth,
                        "monthly@" + (firstDay ? thisMonth : nextMonth), "yearly@" + thisMonth,
                        "daily@" + (now + HOUR), "daily@" + (now + HOUR + DAY), "ended@" + (now + 22 * HOUR),
                        "utc@" + (now + HOUR - 2 * HOUR))),
                new HashSet<>(load()));
    }
}
