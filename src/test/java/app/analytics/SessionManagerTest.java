/*
 * Robolectric tests of what SessionManager writes to the default shared preferences: the user ID
 * taken from Firebase Installations, and a first-time timestamp that is set only once.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void userIdComesFromTheInstallationId() throws InterruptedException {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setUserId();
        // The ID arrives asynchronously, so this polls up to 50 times, 20 ms apart, for about one
        // second, running pending main-looper tasks until userId is non-empty.
        for (int i = 0; i < 50 && prefs.getString("userId", "").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), prefs.getString("userId", ""));
        session.dispose();
    }

    @Test
    public void firstTimeIsRecordedOnce() {
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.setCrashlyticsKeys();
        // The -1 default shows whether anything was written.
        long first = prefs.getLong("firstTime", -1);
        assertNotEquals(-1, first);

        // Overwriting with 1234 and calling again checks that an existing value is left unchanged.
        prefs.edit().putLong("firstTime", 1234).apply();
        session.setCrashlyticsKeys();
        assertEquals(1234, prefs.getLong("firstTime", -1));
        session.dispose();
    }
}
