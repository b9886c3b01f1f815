/*
 * Keeps one shared, reference-counted object that wraps the default SharedPreferences together
 * with Crashlytics and Analytics reporting. Callers obtain it through getInstance, which creates
 * it on first use and increments a counter, and must pair each call with dispose. When the count
 * drops back to zero, the shared reference and its Context are cleared, so the next getInstance
 * builds a fresh object. Values stored here (user id, first-run time, order and watch data) are
 * read back to set Crashlytics keys and the user id, and to fill an analytics event that is logged
 * once per process.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import shu.gear.billing.BillingUtils;

/**
 * There could be multiple activities using a single instance of this class,
 * thus need to manage reference counting and only release the instance when
 * no longer needed
 */
public class SessionManager {

    /**
     * Formats as day.month.year hours:minutes followed by the zone offset. The US locale keeps the
     * digits and layout fixed whatever the device locale is.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);
    /**
     * Guards instance and refCount, which getInstance and dispose both change.
     */
    private static final Object lock = new Object();
    /**
     * Static, so it survives dispose and a new instance. The connection event is therefore logged
     * at most once per process.
     */
    private static boolean connectionLogged = false;
    /**
     * Counts getInstance calls that have not yet been matched by dispose.
     */
    private static int refCount = 0;
    private static SessionManager instance = null;

    private Context context;
    private FirebaseCrashlytics crashlytics;
    private SharedPreferences prefs;

    private SessionManager(Context context) {
        Logger.log("Fun(...)");

        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context argument is used only when no instance exists. Later calls ignore it and return
     * the existing object. The count is incremented on every call, including the one that creates
     * the instance.
     */
    public static SessionManager getInstance(Context context) {
        Logger.log("Fun.getInstance(context)");

        synchronized (lock) {
            if (instance == null) {
                instance = new SessionManager(context);
            }

            ++refCount;

            return instance;
        }
    }

    /**
     * If the task failed, nothing is stored, so the next setUserId finds an empty id and starts
     * another fetch.
     */
    private void storeUserId(Task<String> task) {
        if (task.isSuccessful()) {
            String userId = task.getResult();
            crashlytics.setUserId(userId);
            putString("userId", userId);
        }
    }

    /**
     * The id arrives asynchronously. storeUserId runs in the completion listener, not here.
     */
    private void fetchInstallationId() {
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(t -> storeUserId(t));
    }

    /**
     * getLong returns -1 for a missing key, so the first call saves the current time and every
     * later call reuses that saved value.
     */
    private void recordFirstTime() {
        long value = getLong("firstTime");

        if (value == -1) {
            value = Calendar.getInstance().getTimeInMillis();
            putLong("firstTime", value);
        }

        crashlytics.setCustomKey("First time", dateFormat.format(new Date(value)));
    }

    /**
     * Only the call that brings the count to zero drops the shared reference and this object's
     * Context. The prefs and crashlytics fields stay set.
     */
    public void dispose() {
        Logger.log("Fun.dispose()");

        synchronized (lock) {
            --refCount;

            if (refCount == 0) {
                Logger.log("Fun.disposing");
                instance = null;
                context = null;
            }
        }

        Logger.log("Fun.disposed");
    }

    /**
     * Each getter returns a sentinel for a missing key: -1, -1L or an empty string.
     */
    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public Long getLong(String key) {
        return prefs.getLong(key, -1L);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void logConnectionEvent() {
        if (connectionLogged) {
            return;
        }

        Logger.log("Fun.logConnectionEvent()");

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();

        String androidVersion = DeviceNames.getAndroidVersion();
        bundle.putString("android", androidVersion);

        String phoneName = DeviceNames.getDeviceName(true);
        String phoneModel = DeviceNames.getDeviceName(false);
        // Comes from setWatchData. If that has not run yet, the watch fields are built from an
        // empty id.
        String productId = this.getString("productId");
        String watchName = DeviceNames.getNameFromProductId(productId, true);
        String watchModel = DeviceNames.getNameFromProductId(productId, false);

        bundle.putString("phone_name", phoneName);
        bundle.putString("phone_type", phoneModel);
        bundle.putString("watch_name", watchName);
        bundle.putString( "watch_type", watchModel);

        boolean premium = BillingUtils.isPremium(context);
        boolean premiumSub = BillingUtils.isPremiumSub(context);
        // The subscription flag wins. For example, premiumSub true with premium false gives
        // "premium sub". In that case the premium-only fields below are still skipped, because
        // they require premium to be true.
        bundle.putString("user_type", premiumSub ? "premium sub" : premium ? "premium" : "free");

        if (premium) {
            bundle.putString("android_premium", androidVersion);
            bundle.putString("phone_type_premium", phoneModel);
            if (premiumSub) {
                bundle.putString("android_premium_sub", androidVersion);
                bundle.putString("phone_type_premium_sub", phoneModel);
            }
        }

        firebaseAnalytics.logEvent("con_accepted", bundle);

        // Set only after logEvent returns, so an exception thrown above leaves the event eligible
        // to be logged again.
        connectionLogged = true;
    }

    /**
     * A missing key yields -1, which never equals a day of year, so the check is due until
     * markOrderChecked has run.
     */
    public boolean isOrderCheckDue() {
        int lastCheckedDay = getInt("checkedOrderDay");
        return (lastCheckedDay != Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    public void markOrderChecked() {
        putInt("checkedOrderDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    /**
     * apply makes the value readable from prefs immediately and writes it to disk in the
     * background. The key and value are also added to the Crashlytics log.
     */
    public void putInt(String key, int value) {
        Logger.log("Fun.putInt: " + key + " = " + value);

        prefs.edit()
                .putInt(key, value)
                .apply();
    }

    public void putLong(String key, Long value) {
        Logger.log("Fun.putLong: " + key + " = " + value);

        prefs.edit()
                .putLong(key, value)
                .apply();
    }

    public void putString(String key, String value) {
        Logger.log("Fun.putString: " + key + " = " + value);

        prefs.edit()
                .putString(key, value)
                .apply();
    }

    public void setCrashlyticsKeys() {
        Logger.log("Fun.setCrashlyticsKeys()");

        recordFirstTime();
        // Missing order values become empty-string keys, because getString defaults to "".
        crashlytics.setCustomKey("Order id", this.getString("orderId"));
        crashlytics.setCustomKey("Order time", this.getString("orderTime"));
        // Produces text such as "United States, English" for an en_US default locale.
        crashlytics.setCustomKey("Locale", Locale.getDefault().getDisplayCountry(Locale.US) + ", " + Locale.getDefault().getDisplayLanguage(Locale.US));
    }

    /**
     * Uses the cached id when one exists. Otherwise it fetches the installation id, which
     * storeUserId then caches for later calls.
     */
    public void setUserId() {
        Logger.log("Fun.setUserId()");

        String userId = getString("userId");

        if (userId.isEmpty()) {
            // The thread only starts the request. The id is applied later, when the task
            // completes.
            new Thread(() -> fetchInstallationId()).start();
        } else {
            crashlytics.setUserId(userId);
        }
    }

    /**
     * Also stores productId, which logConnectionEvent later reads to name the watch.
     */
    public void setWatchData(String profileVersion, String productId) {
        Logger.log("Fun.setWatchData(...)");

        putString("profileVersion", profileVersion);
        putString("productId", productId);

        crashlytics.setCustomKey("Watch Id", productId);
        crashlytics.setCustomKey("Watch Name", DeviceNames.getNameFromProductId(productId, true));
    }
}
