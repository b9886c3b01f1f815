/*
 * Tests ProviderService with a simulated watch peer. It covers connection bookkeeping, handling of
 * response and error codes, and the messages sent for a refresh request or a loaded event list.
 * Each connect creates a fresh service and has the watch request a connection, after which the
 * static ServiceConnection.Instance holds the live connection. The watch receives one message
 * starting with "4", then one starting with "3", then the events in a message starting with "2",
 * whose fields are joined by "^^" and ended by "%%". DeviceNames is checked separately as a plain
 * mapping.
 */
package shu.gear.calwatchanalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shu.gear.calwatchanalog.EventsQueryTaskTest.row;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.analytics.DeviceNames;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ProviderService service;
    /**
     * Product id and profile version, which an accepted connection stores in preferences.
     */
    private final SAPeerAgent watch = new SAPeerAgent("SM-R800", "2.0");

    @Before
    public void setUp() {
        // today's order check is done, so EventsLoader opens no billing
        prefs.edit().putInt("checkedOrderDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
        // The instance is a static field, so it is cleared before and after each test to keep one
        // test's connection out of the next.
        ServiceConnection.Instance = null;
    }

    @After
    public void tearDown() {
        ServiceConnection.Instance = null;
    }

    private void connect() {
        service = new ProviderService(RuntimeEnvironment.getApplication());
        watch.requestConnection(service);
    }

    @Test
    public void acceptedWatchIsStoredAndLiveUntilLost() {
        connect();
        assertEquals("SM-R800", prefs.getString("productId", null));
        assertEquals("2.0", prefs.getString("profileVersion", null));
        assertTrue(ServiceConnection.Instance.isConnected());
        watch.disconnect();
        assertNull(ServiceConnection.Instance);
    }

    @Test
    public void busyNetworkAsksAgainAndUninitialisedSdkInitialisesAgain() {
        connect();
        ServiceConnection first = ServiceConnection.Instance;
        // After code 1280 a different connection object must be in place.
        service.onServiceConnectionResponse(watch, null, 1280);
        assertNotSame(first, ServiceConnection.Instance);

        // Clearing drops the init lines logged during connect, so initialised() sees only what the
        // two onError calls log.
        ShadowLog.clear();
        service.onError(watch, "fatal", 2048);
        assertFalse(initialised());
        service.onError(watch, "not initialised", 2049);
        assertTrue(initialised());
    }

    private static boolean initialised() {
        // Matches the exact message text; a changed log line makes both checks report false.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals("Provider.initAccessory()"));
    }

    @Test
    public void refreshAnswersPremiumSyncPeriodAndEvents() throws InterruptedException {
        CalendarProvider provider = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        provider.insert(CalendarContract.Calendars.CONTENT_URI, row("_id", 1, "calendar_color", 0xFF3366CC));
        long start = System.currentTimeMillis() + 3600000;
        provider.insert(CalendarContract.Events.CONTENT_URI, row("calendar_id", 1, "title", "Meet", "dtstart", start, "dtend", start + 1800000));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        connect();

        // Sends "1" on channel 0 and waits for replies, idling the main looper up to 100 times
        // every 20 ms.
        watch.send(0, "1".getBytes());
        for (int i = 0; i < 100 && watch.getReceived().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> received = watch.getReceived();
        // No premium was bought, and no sync period is stored, so the default 180 follows the "3";
        // compare "360" for a stored "60" below.
        assertEquals(Arrays.asList("4false", "3180"), received.subList(0, 2));
        assertTrue(received.get(2).startsWith("2" + start + "^^"));
        assertTrue(received.get(2).endsWith("^^#3366CC^^" + start + "^^Meet%%"));
    }

    @Test
    public void messageLeavesOutAllDayAndFollowsOngoingAndSyncSettings() {
        connect();
        prefs.edit().putBoolean("show_ongoing_event", true).putString("syncPeriod", "60").commit();
        CalendarEvent timed = new CalendarEvent();
        timed.title = "Gym";
        timed.color = 0xFF3366CC;
        timed.startTime = new GregorianCalendar(2024, 0, 5, 15, 30).getTimeInMillis();
        timed.endTime = timed.startTime + 5400000;
        CalendarEvent allDay = new CalendarEvent();
        allDay.allDay = 1;
        allDay.title = "Holiday";

        // onEventsLoaded is called directly, so no query runs, and the all-day event is left out
        // even though it comes first. In the expected event, 0.261 and 1.047 are 15 and 60 degrees
        // in radians cut to three decimals (0.2618, 1.0472).
        new EventsLoader(RuntimeEnvironment.getApplication()).onEventsLoaded(Arrays.asList(allDay, timed));
        // 15:30 lies 15 degrees past the top, 90 minutes sweep 45 more
        assertEquals(Arrays.asList("4false", "360", "2" + timed.startTime + "^^0.261^^1.047^^#3366CC^^" + timed.endTime + "^^Gym%%"),
                watch.getReceived());
    }

    @Test
    public void watchNamesFromProductIds() {
        assertEquals("Watch 46mm", DeviceNames.getNameFromProductId("SM-R800", true));
        assertEquals("Watch", DeviceNames.getNameFromProductId("SM-R805", false));
        assertEquals("Watch 46mm LTE", DeviceNames.getNameFromProductId("SM-R805", true));
        assertEquals("Gear S2 Classic 3G", DeviceNames.getNameFromProductId("SM-R735", true));
        assertEquals("Gear Sport", DeviceNames.getNameFromProductId("SM-R600", true));
        // An unknown id comes back unchanged and an empty id gives an empty name. The boolean
        // changes the name for the same id, as SM-R805 shows.
        assertEquals("SM-R999", DeviceNames.getNameFromProductId("SM-R999", true));
        assertEquals("", DeviceNames.getNameFromProductId("", true));
    }
}
