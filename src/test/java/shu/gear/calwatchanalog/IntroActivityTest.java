/*
 * Follows the first-run introduction from SettingsActivity through IntroActivity's slides, the
 * calendar permission request and the return to settings, then a later run that can be skipped.
 * find searches the window's view tree for a visible button by its text, so a null result means
 * the button is hidden or absent. The first run checks several steps in turn. Done appears only
 * after the permission is granted, and finishing marks the app as introduced. Settings then loads
 * the calendar list from the in-memory provider.
 */
package shu.gear.calwatchanalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /** The visible button with that text in the view tree, or null. */
    private static Button find(View view, String text) {
        // Only the button's own visibility is checked, so a visible button inside a hidden parent
        // would still be found.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth first over the children; the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Button button(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void firstRunAsksCalendarThenLoadsCalendarsAndLaterRunSkips() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ContentValues values = new ContentValues();
        values.put("_id", 3);
        values.put("calendar_displayName", "Work");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);

        // No was_introduced preference is set here, so settings opens the introduction for a
        // result with request code 4202.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        var started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(4202, started.requestCode);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started.intent).setup().get();
        assertNull(button(intro, "Skip"));
        // Done stays hidden on each slide. After the four Next clicks the calendar permission has
        // been requested.
        for (int slide = 1; slide <= 4; slide++) {
            assertNull(button(intro, "Done"));
            button(intro, "Next").performClick();
        }
        var request = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, request.requestedPermissions);
        assertNull(button(intro, "Done"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The shadow grants the permission before the callback arrives, and 0 is
        // PackageManager.PERMISSION_GRANTED.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertNull(button(intro, "Next"));
        button(intro, "Done").performClick();
        assertTrue(IntroActivity.wasIntroduced(app));
        assertTrue(intro.isFinishing());

        // Handing back RESULT_OK makes settings load calendars off the main thread. The loop waits
        // up to 100 × 20 ms for entries, and the idle then runs what was posted to the main
        // looper.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, null);
        MultiSelectListPreference calendars = (MultiSelectListPreference) settings.findPreference("calendars_list");
        for (int i = 0; i < 100 && calendars.getEntries() == null; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new CharSequence[]{"Work"}, calendars.getEntries());

        // Built without the start intent, after wasIntroduced became true. One Next reaches the
        // last slide, where Skip is shown and Next is not.
        IntroActivity later = Robolectric.buildActivity(IntroActivity.class).setup().get();
        button(later, "Next").performClick();
        assertNull(button(later, "Next"));
        button(later, "Skip").performClick();
        assertTrue(later.isFinishing());
    }
}
