package shu.gear.calwatchanalog;

import android.os.Parcel;
import android.os.Parcelable;

import app.analytics.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A calendar event row that can cross process boundaries as a Parcelable. Its end time comes from
 * either DTEND or an RFC 5545 duration string.
 */
public class CalendarEvent implements Parcelable {

    /**
     * Rebuilt only by setDuration, which the parcel constructor calls with the parceled
     * durationText.
     */
    private Duration duration;
    private String durationText;
    public long calendarId, eventId;
    public int allDay, color;
    public long startTime, endTime;
    public String rrule, exrule, timeZone, endTimeZone, calendarName, title, description, location;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the default time zone of the JVM. A new formatter is built on each call, so callers
     * never share one.
     */
    public static String formatDate(long time) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return fmt.format(new Date(time));
    }

    /**
     * Drops the alpha byte and pads to six hex digits, e.g. 0xFF3366CC gives "#3366CC" and
     * 0x000000FF gives "#0000FF".
     */
    public static String formatColor(int color) {
        return String.format("#%06X", color & 0x00FFFFFF);
    }

    /**
     * The duration wins only while the last parse succeeded. Otherwise the stored DTEND value is
     * returned unchanged.
     */
    public long getEndTime() {
        if (duration != null && durationText != null) {
            return startTime + duration.toMillis();
        } else {
            return endTime;
        }
    }

    /**
     * A null or empty string leaves the previous duration state untouched. A string that fails to
     * parse clears durationText, so getEndTime reverts to endTime.
     */
    public void setDuration(String newDuration) {
        if (newDuration != null && !newDuration.isEmpty()) {
            if (duration == null) {
                duration = new Duration();
            }
            durationText = null;
            if (duration.parse(newDuration)) {
                durationText = newDuration;
            }
        }
    }

    @Override
    public String toString() {
        // The "endTime = " part prints the raw millisecond value of getEndTime, not a formatted
        // date.
        return calendarId + ", " + eventId + ", " + allDay + ", " +
                startTime + " = " + formatDate(startTime) + ", " + endTime + " = " + getEndTime() + ", " +
                rrule + ", " + exrule + ", " + timeZone + ", " + endTimeZone + ", " + durationText + ", " +
                formatColor(color) + ", " + calendarName + ", " + title + ", " + description + ", " + location;
    }

    public CalendarEvent() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.logDebug("CalendarEvent.writeToParcel(...)");
        dest.writeLong(calendarId);
        dest.writeLong(eventId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(allDay);
        dest.writeInt(color);
        dest.writeString(calendarName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(rrule);
        dest.writeString(exrule);
        dest.writeString(timeZone);
        dest.writeString(endTimeZone);
        dest.writeString(durationText);
        dest.writeString(location);
    }

    public static final Parcelable.Creator<CalendarEvent> CREATOR
            = new Parcelable.Creator<CalendarEvent>() {
        public CalendarEvent createFromParcel(Parcel in) {
            Logger.logDebug("CREATOR.createFromParcel");
            return new CalendarEvent(in);
        }

        public CalendarEvent[] newArray(int size) {
            return new CalendarEvent[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. The Duration object is rebuilt from
     * durationText through setDuration.
     */
    private CalendarEvent(Parcel in) {
        calendarId = in.readLong();
        eventId = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        allDay = in.readInt();
        color = in.readInt();
        calendarName = in.readString();
        title = in.readString();
        description = in.readString();
        rrule = in.readString();
        exrule = in.readString();
        timeZone = in.readString();
        endTimeZone = in.readString();
        setDuration(in.readString());
        location = in.readString();
    }

    /**
     * Inner (non-static) class, so each instance is tied to an enclosing CalendarEvent.
     */
    public class Duration {

        public int weeks = 0, days = 0, hours = 0, minutes = 0, seconds = 0;
        public int sign = 1;

        public long toMillis() {
            // The sign applies to the whole total. For example "PT1H30M" gives 3600 + 1800 = 5400
            // seconds, so 5,400,000 ms, and "-P1D" gives -86,400,000.
            return (long) 1000 * sign * (weeks * 604800 + days * 86400 + hours * 3600 + minutes * 60 + seconds);
        }

        /*
        Start with optional "+" or "-".
        A "P" (for period), followed by one or more of:
            nW → the number of weeks, followed by a "W" (week) e.g. "2W"
            nD → the number of days, followed by a "D" (day)
        then optionally a "T" (to separate any date and time parts), followed by one or more of:
            nH → the number of hours, followed by an "H" (hour)
            nM → the number of minutes, followed by an "M" (minute)
            nS → the number of seconds, followed by an "S" (second)
        */
        public boolean parse(String duration) {

            // All fields are reset first, so a value from an earlier string never leaks into this
            // one.
            sign = 1;
            weeks = days = hours = minutes = seconds = 0;

            int pos = 0;
            int len = duration.length();
            if (len < 1) {
                return false;
            }
            char c = duration.charAt(pos);
            if (c == '-') {
                sign = -1;
                ++pos;
            } else if (c == '+') {
                ++pos;
            }
            if (len <= pos) {
                return false;
            }
            // Expect P
            c = duration.charAt(pos);
            if (c != 'P') {
                return false;
            }
            ++pos;
            // Optionally T
            if (duration.charAt(pos) == 'T') {
                ++pos;
            }
            // Read number by digits until unit character found.
            int value = 0;
            // Digits accumulate until a unit letter ends the number. "P15DT2H" sets days to 15 and
            // hours to 2. A repeated unit overwrites the earlier value, and a letter with no
            // digits before it stores 0.
            while (pos < len) {
                c = duration.charAt(pos);
                if (c >= '0' && c <= '9') {
                    value *= 10;
                    value += c - '0';
                } else {
                    if (c == 'W') {
                        weeks = value;
                    } else if (c == 'D') {
                        days = value;
                    } else if (c == 'H') {
                        hours = value;
                    } else if (c == 'M') {
                        minutes = value;
                    } else if (c == 'S') {
                        seconds = value;
                    } else if (c == 'T') {
                        // a "T" keeps the number read so far
                        ++pos;
                        continue;
                    } else {
                        // Any character other than a digit or W, D, H, M, S, T rejects the whole
                        // string. Fields already set stay set, but the caller ignores them on
                        // false.
                        return false;
                    }
                    value = 0;
                }
                ++pos;
            }
            return true;
        }
    }
}
