/*
 * Loads calendar instances from now until the window end on a background thread and returns them
 * sorted by start. The window ends 24 hours from now when tomorrow's events are shown, and
 * otherwise at the next local midnight. Hidden, deleted, canceled and declined rows are dropped.
 * Recurring events have their start moved onto today or a nearby date. A partial wake lock covers
 * the query and is released in onPostExecute or onCancelled, and the listener then gets the list,
 * or null without calendar permission.
 */
package shu.gear.calwatchanalog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import shu.gear.billing.BillingUtils;

class EventsQueryTask extends AsyncTask<Void, Void, List<CalendarEvent>> {

    private Context context;
    private EventsListener callback;
    private PowerManager.WakeLock wakeLock;
    /**
     * The column order must match CalendarColumn, whose ordinals index the cursor, so adding or
     * reordering a column here needs the same change there.
     */
    private static final String[] PROJECTION = {
            "calendar_id",
            "calendar_displayName",
            "calendar_color",
            "_id",
            "title",
            "description",
            "dtstart",
            "dtend",
            "rrule",
            "exrule",
            "allDay",
            "calendar_timezone",
            "eventTimezone",
            "eventEndTimezone",
            "duration",
            "eventLocation",
            "eventColor",
            "selfAttendeeStatus",
            "eventStatus",
            "visible",
            "deleted"
    };

    public EventsQueryTask(Context context, EventsListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Parses the comma-separated calendarsList preference. When it is unset the list is empty,
     * which the filter below treats as all calendars. A non-numeric entry throws
     * NumberFormatException.
     */
    private List<Long> loadCalendarIds() {
        List<Long> ids = new ArrayList<>();
        String calendarsList = PreferenceManager.getDefaultSharedPreferences(context).getString("calendarsList", null);
        if (calendarsList == null) {
            return ids;
        }
        String[] split = calendarsList.split(",");
        for (String str : split) {
            ids.add(Long.parseLong(str));
        }
        return ids;
    }

    /**
     * Null-guarded because the lock is never taken when doInBackground returns early for lack of
     * permission.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected List<CalendarEvent> doInBackground(Void... params) {
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gca:GearCalendarWakeLock");
        // Acquired without a timeout, so it stays held until releaseWakeLock runs.
        wakeLock.acquire();

        List<Long> calendarIds = loadCalendarIds();
        long now = System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and end times in milliseconds as two appended path
        // segments: now, then until.
        ContentUris.appendId(builder, now);

        long until;
        boolean tomorrowEvents = SettingsActivity.isTomorrowEventsShown(context);
        if (tomorrowEvents) {
            until = now + 86400000;
        } else {
            GregorianCalendar dayStart = new GregorianCalendar();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            dayStart.set(Calendar.MILLISECOND, 0);
            // Today's midnight plus one day, so at 15:20 the window ends at 00:00 of the next day.
            dayStart.add(Calendar.DATE, 1);
            until = dayStart.getTimeInMillis();
        }
        ContentUris.appendId(builder, until);
        Uri url = builder.build();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(url, PROJECTION, null, null, null);

        int cnt = c.getCount();
        List<CalendarEvent> events = new ArrayList<>(cnt);
        // Counts repeated rows of non-monthly, non-yearly recurrences, keyed by calendar, shifted
        // start, end, title and rule.
        HashMap<String, Integer> seenCounts = new HashMap<>();

        // Today's date parts, filled lazily the first time a recurring event appears.
        int year = 0, month = 0, day = 0, dow = 0;

        Calendar cal = null;
        int dowEvent, monthEvent, dayEvent;
        boolean premium = BillingUtils.isPremium(context);

        while (c.moveToNext()) {

            int visible = c.getInt(CalendarColumn.VISIBLE.ordinal());
            int deleted = c.getInt(CalendarColumn.DELETED.ordinal());
            if (visible == 0 || deleted == 1) {
                continue;
            }

            int eventStatus = c.getInt(CalendarColumn.STATUS.ordinal());
            if (eventStatus == CalendarContract.Events.STATUS_CANCELED) {
                continue;
            }

            int selfAttendeeStatus = c.getInt(CalendarColumn.SELF_ATTENDEE_STATUS.ordinal());
            if (selfAttendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                continue;
            }

            long calendarId = c.getLong(CalendarColumn.CALENDAR_ID.ordinal());
            // Non-premium users get every calendar. Premium users get every calendar when no list
            // is saved, and only the listed ids otherwise.
            if (!premium || calendarIds.isEmpty() || calendarIds.contains(calendarId)) {

                CalendarEvent event = new CalendarEvent();
                event.calendarId = calendarId;
                event.title = c.getString(CalendarColumn.TITLE.ordinal());
                event.calendarName = c.getString(CalendarColumn.CALENDAR_DISPLAY_NAME.ordinal());
                event.color = c.getInt(CalendarColumn.CALENDAR_COLOR.ordinal());
                event.eventId = c.getLong(CalendarColumn._ID.ordinal());
                event.description = c.getString(CalendarColumn.DESCRIPTION.ordinal());
                event.startTime = c.getLong(CalendarColumn.DTSTART.ordinal());
                event.endTime = c.getLong(CalendarColumn.DTEND.ordinal());
                event.rrule = c.getString(CalendarColumn.RRULE.ordinal());
                event.exrule = c.getString(CalendarColumn.EXRULE.ordinal());
                event.allDay = c.getInt(CalendarColumn.ALL_DAY.ordinal());
                event.timeZone = c.getString(CalendarColumn.CALENDAR_TIME_ZONE.ordinal());
                String eventTimeZone = c.getString(CalendarColumn.EVENT_TIMEZONE.ordinal());
                if (eventTimeZone != null) {
                    event.timeZone = eventTimeZone;
                }

                // Only startTime is shifted, by the offset in force at that time, daylight saving
                // included. With UTC+2, 00:00 UTC moves back 7,200,000 ms to local midnight.
                if (event.timeZone != null && event.timeZone.equals("UTC")) {
                    event.startTime -= TimeZone.getDefault().getOffset(event.startTime);
                }

                event.endTimeZone = c.getString(CalendarColumn.EVENT_END_TIMEZONE.ordinal());
                event.setDuration(c.getString(CalendarColumn.DURATION.ordinal()));
                event.location = c.getString(CalendarColumn.EVENT_LOCATION.ordinal());
                // A zero event color keeps the calendar color set above.
                int eventColor = c.getInt(CalendarColumn.EVENT_COLOR.ordinal());
                if (eventColor != 0) {
                    event.color = eventColor;
                }

                // Recurring rows get their start rebuilt around today's date, keeping the time of
                // day. Recurring rows are not deduplicated by eventId.
                if (event.rrule != null) {
                    if (cal == null) {
                        cal = Calendar.getInstance();
                        year = cal.get(Calendar.YEAR);
                        month = cal.get(Calendar.MONTH);
                        day = cal.get(Calendar.DAY_OF_MONTH);
                        dow = cal.get(Calendar.DAY_OF_WEEK);
                    }
                    cal.setTimeInMillis(event.startTime);
                    monthEvent = cal.get(Calendar.MONTH);
                    dayEvent = cal.get(Calendar.DAY_OF_MONTH);
                    dowEvent = cal.get(Calendar.DAY_OF_WEEK);
                    // The occurrence moves to this year and month, and a differing event month
                    // pushes it one month ahead. With an event month of March and the current
                    // month February, it is set to February, then moved to March.
                    if (event.rrule.startsWith("FREQ=YEARLY")) {
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        if (monthEvent != month) {
                            cal.add(Calendar.MONTH, 1);
                        }
                        event.startTime = cal.getTimeInMillis();
                    } else if (event.rrule.startsWith("FREQ=MONTHLY")) {
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        // this algorithm covers most cases but not all
                        if (event.rrule.contains("BYDAY")) { // check day of week
                            // use today's day of month, one day later if the weekday differs from the event's
                            cal.set(Calendar.DAY_OF_MONTH, day);
                            if (dowEvent != dow) {
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                            }
                        } else { // just check date
                            // A day of month earlier than today rolls into next month. For
                            // example, an event on the 3rd with today the 10th becomes the 3rd of
                            // next month.
                            if (dayEvent < day) {
                                cal.add(Calendar.MONTH, 1);
                            }
                        }
                        event.startTime = cal.getTimeInMillis();
                    } else {
                        // Any other rule gets today's date.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        event.startTime = cal.getTimeInMillis();
                        // getEndTime adds the parsed DURATION to the shifted start when one is
                        // set, and otherwise uses the unshifted endTime column.
                        if (event.getEndTime() < now) {
                            event.startTime += 86400000;
                        }
                        // a recurring event can appear several times; each repeat is moved one more day ahead
                        String key = String.valueOf(event.calendarId) + event.startTime + event.endTime + event.title + event.rrule;
                        // put returns the earlier count, so the first sighting stays, the second
                        // moves 1 day and the third moves 2 days.
                        Integer seen = seenCounts.put(key, 1);
                        if (seen != null) {
                            event.startTime += seen * 86400000L;
                            seenCounts.put(key, seen + 1);
                        }
                    }
                }
                events.add(event);
            }
        }
        c.close();
        // Sorting after all the shifts orders events by their adjusted start times.
        Collections.sort(events, new EventStartComparator());
        return events;
    }

    @Override
    protected void onPostExecute(List<CalendarEvent> events) {
        // Runs on the UI thread once doInBackground returns, including the early null return.
        releaseWakeLock();
        callback.onEventsLoaded(events);
    }

    @Override
    protected void onCancelled() {
        releaseWakeLock();
    }

    /**
     * Each constant's ordinal is the index of its column in PROJECTION, and STATUS maps to
     * eventStatus.
     */
    private enum CalendarColumn {
        CALENDAR_ID,
        CALENDAR_DISPLAY_NAME,
        CALENDAR_COLOR,
        _ID,
        TITLE,
        DESCRIPTION,
        DTSTART,
        DTEND,
        RRULE,
        EXRULE,
        ALL_DAY,
        CALENDAR_TIME_ZONE,
        EVENT_TIMEZONE,
        EVENT_END_TIMEZONE,
        DURATION,
        EVENT_LOCATION,
        EVENT_COLOR,
        SELF_ATTENDEE_STATUS,
        STATUS,
        VISIBLE,
        DELETED
    }
}
