/*
 * Covers SettingsActivity's preference screen. It tests premium display for a free user, the
 * calendar list, the sync period and ongoing-event switch, and the outside links. It also tests
 * the feedback mail, the calendar permission request and the battery-optimisation request. Each
 * test marks the app as introduced so no introduction starts. start then builds the activity
 * through a controller, optionally after granting calendar access and adding three calendars to an
 * in-memory provider. Background work is awaited with waitFor, and destroy takes the controller
 * through pause, stop and destroy after each test.
 */
package shu.gear.calwatchanalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start and read by destroy; it stays null in a test that never calls start.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void introduced() {
        // Without this flag, settings would first start the introduction for a result, as
        // IntroActivityTest shows.
        prefs.edit().putBoolean("was_introduced", true).commit();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private SettingsActivity start(boolean calendarAccess) throws InterruptedException {
        if (calendarAccess) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
            Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
            addCalendar(3, "Work");
            addCalendar(9, "Home");
            // A calendar with a null display name, which the calendar list leaves out.
            addCalendar(5, null);
        }
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // With access, the sync period summary appearing marks the end of the background load.
        // Without access the condition already holds, so waitFor only idles the looper once.
        waitFor(() -> !calendarAccess || activity.findPreference("sync_period").getSummary() != null);
        return activity;
    }

    private void addCalendar(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("calendar_displayName", name);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    /**
     * Polls up to 100 times, 20 ms apart, idling the main looper each round, about two seconds in
     * all. It returns quietly on timeout, leaving the failure to the caller's assertions. The last
     * idle runs work posted after the final check.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeUserSeesGetPremiumAndADisabledPremiumGroup() throws InterruptedException {
        SettingsActivity activity = start(false);
        assertEquals("Calendar Watch Face", activity.getTitle().toString());
        assertEquals("Get premium", activity.findPreference("get_premium").getTitle().toString());
        assertNotNull(activity.findPreference("free_vs_premium"));
        assertFalse(activity.findPreference("premium_preferences").isEnabled());
    }

    @Test
    public void calendarChoiceFillsTheListAndStoresTheIds() throws InterruptedException {
        // Stored before start so "3" is preselected and the summary shows only Work.
        prefs.edit().putStringSet("calendars_list", new HashSet<>(Arrays.asList("3"))).commit();
        SettingsActivity activity = start(true);
        MultiSelectListPreference calendars = (MultiSelectListPreference) activity.findPreference("calendars_list");
        // A calendar without a name is left out.
        assertEquals(Arrays.asList("Work", "Home"), Arrays.asList(calendars.getEntries()));
        assertEquals("Work", calendars.getSummary());

        // The stored string joins ids with a bare comma, as in "3,9", while the summary joins
        // names with ", ". Each change also shows the manual sync toast.
        calendars.setValues(new HashSet<>(Arrays.asList("3", "9")));
        assertEquals("3,9", prefs.getString("calendarsList", null));
        assertEquals("Work, Home", calendars.getSummary());
        assertEquals(app.getString(R.string.manual_sync), ShadowToast.getTextOfLatestToast());

        calendars.setValues(new HashSet<>());
        // Choosing no calendar removes the key rather than storing an empty string.
        assertFalse(prefs.contains("calendarsList"));
        assertEquals("", calendars.getSummary());
    }

    @Test
    public void syncPeriodAndSwitchesAreStoredWithAReminder() throws InterruptedException {
        SettingsActivity activity = start(true);
        ListPreference period = (ListPreference) activity.findPreference("sync_period");
        // "every 3 hours" is the summary when no period has been stored.
        assertEquals("every 3 hours", period.getSummary());

        period.setValue("-1");
        assertEquals("Manual sync only", period.getSummary());
        assertEquals("-1", prefs.getString("syncPeriod", null));
        assertEquals(app.getString(R.string.manual_sync), ShadowToast.getTextOfLatestToast());

        // Reset first so the toast checked below can only come from the direct preference write.
        ShadowToast.reset();
        // Written straight into shared preferences, not through a preference widget, yet the toast
        // still appears, so the reminder follows preference changes themselves.
        prefs.edit().putBoolean("show_ongoing_event", true).commit();
        assertTrue(SettingsActivity.isOngoingEventShown(app));
        assertEquals(app.getString(R.string.manual_sync), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calls the click listener directly, asserts it reports the click handled, and returns the
     * activity it started, or null.
     */
    private static Intent click(SettingsActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheirUrisAndInstalledAppsAreNotPromoted() throws InterruptedException {
        PackageInfo installed = new PackageInfo();
        // Having this package installed before start makes settings remove the camera_one entry.
        installed.packageName = app.getString(R.string.camera_one_apk);
        shadowOf(app.getPackageManager()).installPackage(installed);
        SettingsActivity activity = start(true);
        // Drops activities started during setup so each click below is matched to its own intent.
        shadowOf(activity).clearNextStartedActivities();

        assertEquals(app.getString(R.string.download_app_uri), click(activity, "download_app").getDataString());
        assertEquals(app.getString(R.string.policy_uri), click(activity, "policy").getDataString());
        assertEquals(app.getString(R.string.aio_analog_uri), click(activity, "aio_analog").getDataString());
        String aio = click(activity, "aio_digital").getDataString();
        // Either of two links may come back, so both are accepted.
        assertTrue(aio.equals(app.getString(R.string.aio_digital1_uri)) || aio.equals(app.getString(R.string.aio_digital2_uri)));
        assertNull(activity.findPreference("camera_one"));
    }

    @Test
    public void feedbackMailAsksFirstThenOpensAMailWithTheSubject() throws InterruptedException {
        // Only the part after the dot, 1234, is expected at the end of the subject.
        prefs.edit().putString("userId", "GPA.1234").commit();
        SettingsActivity activity = start(false);
        shadowOf(activity).clearNextStartedActivities();
        Preference email = activity.findPreference("email");
        email.getOnPreferenceClickListener().onPreferenceClick(email);
        // The click only opens a dialog; no mail starts until its positive button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the mail intent that follows the button press be started.
        shadowOf(Looper.getMainLooper()).idle();
        String mail = shadowOf(activity).getNextStartedActivity().getData().toString();
        // No trial stored yet counts as a valid trial: "- ".
        assertTrue(mail, mail.startsWith("mailto:support@mail.example?subject=- Calendar Watch Face • 1.0 • "));
        assertTrue(mail, mail.endsWith(" • 1234"));
    }

    @Test
    public void missingCalendarPermissionIsAskedAgainUntilGranted() throws InterruptedException {
        SettingsActivity activity = start(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The results below are sent back with this same code.
        assertEquals(4201, request.requestCode);
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(4201, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leads to a new request rather than the activity giving up.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        // Without access a sync period change is still stored.
        waitFor(() -> activity.findPreference("policy").getOnPreferenceClickListener() != null);
        ((ListPreference) activity.findPreference("sync_period")).setValue("-1");
        assertEquals("-1", prefs.getString("syncPeriod", null));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        addCalendar(3, "Work");
        // Permission and a provider holding one calendar are in place before the callback, so the
        // load after the grant finds Work.
        activity.onRequestPermissionsResult(4201, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        MultiSelectListPreference calendars = (MultiSelectListPreference) activity.findPreference("calendars_list");
        waitFor(() -> calendars.getEntries() != null && calendars.getEntries().length == 1);
        assertEquals("Work", calendars.getEntries()[0]);
    }

    @Test
    public void batteryOptimisationIsRequestedForTheFirstListedPackageNotExempt() throws InterruptedException {
        PackageInfo accessory = new PackageInfo();
        accessory.packageName = "com.samsung.accessory";
        accessory.requestedPermissions = new String[]{Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
        shadowOf(app.getPackageManager()).installPackage(accessory);
        // The app itself is marked exempt, so the only package left to ask for is the accessory
        // one, which requests the permission.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        SettingsActivity activity = start(true);
        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] request = new Intent[1];
        waitFor(() -> (request[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The request uses the system settings action for that package, given as a "package:" URI.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request[0].getAction());
        assertEquals("package:com.samsung.accessory", request[0].getDataString());
    }
}
