/*
 * Drives the phone side of a watch session end to end. It fills the provider under
 * com.android.calendar with one calendar and three events and grants calendar reading. A simulated
 * watch then connects to ProviderService and sends it the bytes of "1". Finally the test runs the
 * main looper until replies come back and prints them.
 */
package shu.gear.calwatchanalog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The watch's start (mvn -B test -Dtest=WatchStart): the host's part, then a watch asks for a
 * refresh and the phone's answers print.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {

    @Test
    public void run() throws InterruptedException {
        var context = RuntimeEnvironment.getApplication();
        // Registered under the calendar authority, so content resolver queries for that authority
        // reach this provider instance.
        CalendarProvider provider = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ContentValues row = new ContentValues();
        // Each event's calendar_id below points at this _id of 1.
        row.put("_id", 1);
        row.put("calendar_displayName", "Work");
        row.put("calendar_color", 0xFF3366CC);
        provider.insert(CalendarContract.Calendars.CONTENT_URI, row);
        long start = System.currentTimeMillis();
        for (String title : new String[]{"Stand-up", "Review", "Gym"}) {
            // Events start one, two and three hours from now (3600000 ms each step), and each
            // lasts half an hour (1800000 ms).
            start += 3600000;
            row = new ContentValues();
            row.put("calendar_id", 1);
            row.put("title", title);
            row.put("dtstart", start);
            row.put("dtend", start + 1800000);
            provider.insert(CalendarContract.Events.CONTENT_URI, row);
        }
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);

        SAPeerAgent watch = new SAPeerAgent("SM-R800", "2.0");
        watch.requestConnection(new ProviderService(context));
        // Must follow requestConnection, because send hands the bytes to the socket that the
        // connection links to the watch.
        watch.send(0, "1".getBytes());
        // The query is an AsyncTask; its result comes through the main looper.
        for (int i = 0; i < 100 && watch.getReceived().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrives within 100 rounds of about 20 ms, nothing prints; the test asserts
        // nothing, so it still passes.
        watch.getReceived().forEach(System.out::println);
    }
}
