// Stand-in for the system calendar provider (authority com.android.calendar), which Robolectric
// lacks: answers Calendars and Instances queries from the rows inserted into it.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider extends ContentProvider {
    /**
     * Instance columns that come from the event's calendar.
     */
    private static final List<String> CALENDAR_COLUMNS = Arrays.asList(
            "calendar_displayName", "calendar_color", "calendar_timezone", "visible");

    private final List<ContentValues> calendars = new ArrayList<>();
    private final List<ContentValues> events = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Keeps a row of "calendars" or "events"; a row without _id gets the next one, and a calendar
     * is visible unless told otherwise.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean calendar = uri.getPathSegments().get(0).equals("calendars");
        List<ContentValues> rows = calendar ? calendars : events;
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", rows.size() + 1);
        }
        if (calendar && !row.containsKey("visible")) {
            row.put("visible", 1);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    /**
     * "calendars" gives every calendar; "instances/when/begin/end" gives the events overlapping
     * that range, each with its calendar's columns.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        MatrixCursor cursor = new MatrixCursor(projection);
        if (segments.get(0).equals("calendars")) {
            for (ContentValues calendar : calendars) {
                cursor.addRow(row(projection, calendar, calendar));
            }
            return cursor;
        }
        long begin = Long.parseLong(segments.get(2));
        long end = Long.parseLong(segments.get(3));
        for (ContentValues event : events) {
            if (time(event, "begin", "dtstart") <= end && time(event, "end", "dtend") >= begin) {
                cursor.addRow(row(projection, event, calendarOf(event)));
            }
        }
        return cursor;
    }

    /**
     * The instance's own time when given, else the event's.
     */
    private static long time(ContentValues event, String instanceKey, String eventKey) {
        Long time = event.getAsLong(instanceKey);
        return time != null ? time : event.getAsLong(eventKey);
    }

    private ContentValues calendarOf(ContentValues event) {
        for (ContentValues calendar : calendars) {
            if (calendar.getAsLong("_id").equals(event.getAsLong("calendar_id"))) {
                return calendar;
            }
        }
        return new ContentValues();
    }

    private static Object[] row(String[] projection, ContentValues values, ContentValues calendar) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = (CALENDAR_COLUMNS.contains(projection[i]) ? calendar : values).get(projection[i]);
        }
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
