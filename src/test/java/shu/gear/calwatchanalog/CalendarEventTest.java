/*
 * Checks CalendarEvent's parcel round trip, its duration handling in getEndTime, and its static
 * colour and date formatting, all through the public fields and methods.
 */
package shu.gear.calwatchanalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        CalendarEvent event = new CalendarEvent();
        event.calendarId = 1;
        event.eventId = 2;
        event.startTime = 3;
        event.endTime = 4;
        event.allDay = 1;
        event.color = 5;
        event.calendarName = "calendar";
        event.title = "title";
        event.description = "description";
        event.rrule = "FREQ=DAILY";
        event.exrule = "FREQ=WEEKLY";
        event.timeZone = "UTC";
        event.endTimeZone = "Europe/Paris";
        event.location = "location";
        event.setDuration("PT1H");
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so without the rewind createFromParcel would
        // read nothing.
        parcel.setDataPosition(0);

        CalendarEvent copy = CalendarEvent.CREATOR.createFromParcel(parcel);
        assertEquals(event.getEndTime(), copy.getEndTime());
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        // Comparing the bytes of a second write catches any field the CREATOR drops or reads out
        // of order, not only the end time.
        assertArrayEquals(parcel.marshall(), again.marshall());
    }

    @Test
    public void durationGivesEndTimeUntilItFailsToParse() {
        CalendarEvent event = new CalendarEvent();
        event.startTime = 1000;
        event.endTime = 5;
        event.setDuration("P1W2DT3H4M5S");
        // 1 week is 604800 s, 2 days 172800, 3 h 10800, 4 min 240, plus 5 s, giving 788645 s. The
        // end is therefore 1000 + 788645000 ms.
        assertEquals(1000 + (604800 + 2 * 86400 + 3 * 3600 + 4 * 60 + 5) * 1000L, event.getEndTime());
        event.setDuration("-PT1H");
        assertEquals(1000 - 3600000, event.getEndTime());
        // Without the leading P the text does not parse, and getEndTime falls back to the stored
        // endTime of 5 even though earlier durations parsed.
        event.setDuration("1H");
        assertEquals(5, event.getEndTime());
        // Duration is an inner class, so it needs an event instance. A lone sign with nothing
        // after it must be rejected.
        assertFalse(event.new Duration().parse("-"));
        assertFalse(event.new Duration().parse("+"));
    }

    @Test
    public void formatsColourAndDate() {
        assertEquals("#3366CC", CalendarEvent.formatColor(0xFF3366CC));
        // The alpha byte is dropped and the rest padded to six hex digits.
        assertEquals("#0000FF", CalendarEvent.formatColor(0xFF));
        // Month 2 is March in GregorianCalendar, so the expected text puts the day before the
        // month.
        assertEquals("04/03/2021 05:06:07", CalendarEvent.formatDate(new GregorianCalendar(2021, 2, 4, 5, 6, 7).getTimeInMillis()));
    }
}
