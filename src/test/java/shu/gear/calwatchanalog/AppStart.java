/*
 * Drives one start of the app under Robolectric and prints what the settings screen shows, with no
 * assertions. It sets up a fake billing service holding one subscription product and routes the
 * store's billing bind intent to it. It also installs an in-memory calendar provider under the
 * "com.android.calendar" authority. It then builds SettingsActivity and pumps the main looper
 * until the get_premium title contains a parenthesis. Finally it prints the title, the preference
 * tree through print, and the next activity the screen started.
 */
package shu.gear.calwatchanalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.android.providers.calendar.CalendarProvider;
import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: does the phone's part (the store and the calendar provider), launches the
 * settings screen and prints what it shows. Run by name: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingService store = new StoreBillingService();
        store.addProduct("sub_galaxy_calendar_analog_premium", "subs", "$1.99");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Billing answers from worker threads through the main looper.
        for (int i = 0; i < 50 && !activity.findPreference("get_premium").getTitle().toString().contains("("); i++) {
            Thread.sleep(100);
            // Idling runs the callbacks posted since the last round, which is how the title can
            // change while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Title: " + activity.getTitle());
        print(activity.getPreferenceScreen(), "");
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Starts next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }

    /**
     * Walks the tree depth first, printing each child before its own children, with four more
     * spaces of indent per level. Groups never get the disabled mark. For example, a disabled
     * entry with summary "On" one level down prints "    Title | On (disabled)".
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle()
                    + (preference.getSummary() == null ? "" : " | " + preference.getSummary())
                    + (preference.isEnabled() || preference instanceof PreferenceGroup ? "" : " (disabled)"));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "    ");
            }
        }
    }
}
