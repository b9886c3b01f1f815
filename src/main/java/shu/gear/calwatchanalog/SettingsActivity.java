/*
 * Drives the settings screen: it shows premium state, promotes related apps, lists device
 * calendars for selection and copies chosen sync options into the session manager. onCreate
 * inflates the preference XML and renders premium state. It then either starts a worker thread
 * running initPreferences or first launches the intro for result. The intro's completion (code
 * 4202) or a granted calendar permission (code 4201) starts that worker again. initPreferences
 * queries the calendar provider off the UI thread and posts view changes back through
 * runOnUiThread. While resumed, the activity listens for preference changes, stores sync period
 * and calendar ids, and asks for a manual sync with a toast.
 */
package shu.gear.calwatchanalog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.widget.Toast;

import app.analytics.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import shu.gear.billing.BillingUtils;

public class SettingsActivity extends BaseActivity implements BillingUtils.DataUpdater, SharedPreferences.OnSharedPreferenceChangeListener {

    private BillingUtils billingHelper;
    private ListPreference syncPeriodPreference;
    private MultiSelectListPreference calendarsPreference;
    /**
     * Maps calendar id strings to display names; filled on the worker thread and read on the UI
     * thread when selections change, which a concurrent map allows.
     */
    private ConcurrentHashMap<String, String> calendarNames = new ConcurrentHashMap<>();

    /**
     * Defaults differ: the ongoing event is off until set, while tomorrow's events are shown by
     * default.
     */
    public static boolean isOngoingEventShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_ongoing_event", false);
    }

    public static boolean isTomorrowEventsShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_tomorrow_events", true);
    }

    private boolean openCalDigitalUri(Preference item) {
        return openUriResource(R.string.cal_digital_uri);
    }

    private boolean openPolicyUri(Preference item) {
        return openUriResource(R.string.policy_uri);
    }

    private void updateSummaries(String calendarSummary) {
        // Value "-1" shows the bare entry text; for any other value, such as "30" with entry text
        // E, the summary becomes the every string, a space, then E.
        String summary = syncPeriodPreference.getValue().equals("-1") ? "" : getString(R.string.every) + " ";
        syncPeriodPreference.setSummary(summary + syncPeriodPreference.getEntry());
        calendarsPreference.setSummary(calendarSummary);
    }

    private boolean handleEmailClick(Preference item) {
        return showMailReportDialog();
    }

    private boolean openCameraOneUri(Preference item) {
        return openUriResource(R.string.camera_one_uri);
    }

    private void setAioDigital1Icon(Preference aioDigital) {
        aioDigital.setIcon(getDrawable(R.drawable.aio_digital1));
    }

    private boolean openAioDigital1Uri(Preference item) {
        return openUriResource(R.string.aio_digital1_uri);
    }

    private void setAioDigital2Icon(Preference aioDigital) {
        aioDigital.setIcon(getDrawable(R.drawable.aio_digital2));
    }

    private void initPreferencesOnThread() {
        initPreferences();
    }

    private boolean openDownloadAppUri(Preference item) {
        return openUriResource(R.string.download_app_uri);
    }

    private boolean openIntroFromSettings(Preference item) {
        return IntroActivity.startIntro(this);
    }

    private void refreshUiLater() {
        updateUi();
    }

    /**
     * updateUi attaches this before onCreate assigns billingHelper, but a click can only arrive
     * after onCreate has returned.
     */
    private boolean openPremiumPurchase(Preference item) {
        return billingHelper.launchPurchaseFlow(this);
    }

    private void initPreferences() {
        Logger.log("SettingsActivity.initPreferences()");

        syncPeriodPreference = (ListPreference) findPreference("sync_period");
        calendarsPreference = (MultiSelectListPreference) findPreference("calendars_list");

        findPreference("email").setOnPreferenceClickListener(this::handleEmailClick);

        PreferenceCategory bugsfeedbackmore = (PreferenceCategory) findPreference("bugsfeedbackmore");

        // Each promo entry may be absent from the XML; when its app is already installed it is
        // removed from the category on the UI thread, otherwise a click opens that app's URI
        // resource.
        Preference camera_one = findPreference("camera_one");
        if (camera_one != null) {
            if (isPackageInstalledById(R.string.camera_one_apk)) {
                runOnUiThread(() -> bugsfeedbackmore.removePreference(camera_one));
            } else {
                camera_one.setOnPreferenceClickListener(this::openCameraOneUri);
            }
        }

        Preference aioDigital = findPreference("aio_digital");
        if (aioDigital != null) {
            if (isPackageInstalledById(R.string.aio_digital_apk)) {
                runOnUiThread(() -> bugsfeedbackmore.removePreference(aioDigital));
            } else {
                // Picks one of two icon and link variants with equal odds, and values above 0.5
                // choose variant 1. The icon is set on the UI thread, while the listener is
                // attached directly from this worker thread.
                double decision = Math.random();
                if (decision > 0.5) {
                    runOnUiThread(() -> setAioDigital1Icon(aioDigital));
                    aioDigital.setOnPreferenceClickListener(this::openAioDigital1Uri);
                } else {
                    runOnUiThread(() -> setAioDigital2Icon(aioDigital));
                    aioDigital.setOnPreferenceClickListener(this::openAioDigital2Uri);
                }
            }
        }

        Preference aioAnalog = findPreference("aio_analog");
        if (aioAnalog != null) {
            if (isPackageInstalledById(R.string.aio_analog_apk)) {
                runOnUiThread(() -> bugsfeedbackmore.removePreference(aioAnalog));
            } else {
                aioAnalog.setOnPreferenceClickListener(this::openAioAnalogUri);
            }
        }

        Preference calDigital = findPreference("cal_digital");
        if (calDigital != null) {
            if (isPackageInstalledById(R.string.cal_digital_apk)) {
                runOnUiThread(() -> bugsfeedbackmore.removePreference(calDigital));
            } else {
                calDigital.setOnPreferenceClickListener(this::openCalDigitalUri);
            }
        }

        findPreference("policy").setOnPreferenceClickListener(this::openPolicyUri);

        // Without READ_CALENDAR, sync period and calendar list are left untouched; their fields are
        // set first, so onSharedPreferenceChanged can still store a change.
        if (!checkPermissions(Manifest.permission.READ_CALENDAR)) {
            Logger.log("SettingsActivity.initPreferences() READ_CALENDAR != PERMISSION_GRANTED");
            return;
        }

        String calendarSummary = "";
        List<String> entryList = new LinkedList<>();

        List<String> entryValues = new LinkedList<>();
        ContentResolver cr = getContentResolver();
        String[] projection = new String[]{"_id", "calendar_displayName"};
        // Reads id and display name of every calendar the provider returns, unfiltered and
        // unsorted.
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);

        // A null cursor leaves the list with no choices and the summary empty.
        if (cursor == null) {
            runOnUiThread(() -> {
                calendarsPreference.setEntryValues(new CharSequence[0]);
                calendarsPreference.setEntries(new CharSequence[0]);
            });
        } else {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                final String displayName = cursor.getString(1);
                // Nameless calendars are skipped, so they can neither be chosen nor named in
                // summaries.
                if (displayName == null) {
                    continue;
                }
                entryList.add(displayName);
                // Entry values are the ids as strings, which become the stored selection and the
                // keys of calendarNames.
                entryValues.add(String.valueOf(id));
                calendarNames.put(String.valueOf(id), displayName);
            }
            cursor.close();
            runOnUiThread(() -> {
                calendarsPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
                calendarsPreference.setEntries(entryList.toArray(new CharSequence[0]));
            });

            // Builds the summary from the saved selection: ids "1" and "3" named Work and Home
            // give "Work, Home, ", and cutting the trailing two characters leaves "Work, Home". An
            // empty selection keeps the summary empty because the length check fails.
            String names = "";
            for (CharSequence calendarId : calendarsPreference.getValues()) {
                names += calendarNames.get(calendarId) + ", ";
            }
            if (names.length() > 2) {
                calendarSummary = names.substring(0, names.length() - 2);
            }
        }

        // Copied into an effectively final local because the lambda cannot capture the reassigned
        // calendarSummary.
        String summary = calendarSummary;
        runOnUiThread(() -> updateSummaries(summary));
    }

    private void startInitPreferencesThread() {
        // Each call starts a new thread; onCreate, intro completion and a granted permission can
        // each trigger one.
        new Thread(() -> initPreferencesOnThread()).start();
    }

    private boolean openAioDigital2Uri(Preference item) {
        return openUriResource(R.string.aio_digital2_uri);
    }

    private boolean openAioAnalogUri(Preference item) {
        return openUriResource(R.string.aio_analog_uri);
    }

    /**
     * Synchronized because both onCreate and billing callbacks through onBillingReady reach it.
     */
    public synchronized void updateUi() {
        Logger.log("SettingsActivity.updateUi()");
        sessionManager.setCrashlyticsKeys();

        Preference getPremium = findPreference("get_premium");
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();

        boolean isPremium = BillingUtils.isPremium(this);
        setTitle(getString(R.string.app_name) + (isPremium ? " " + getString(R.string.premium) : ""));

        if (isPremium) {
            if (getPremium != null) {
                preferenceScreen.removePreference(getPremium);
            }

            findPreference("show_info").setSummary(R.string.show_info_summary);

            Preference freeVsPremium = findPreference("free_vs_premium");
            if (freeVsPremium != null) {
                preferenceScreen.removePreference(freeVsPremium);
            }

            findPreference("premium_preferences").setEnabled(true);
        } else {
            if (getPremium != null) {
                // billingHelper is still null when onCreate calls this, and the price may be empty
                // before billing data arrives; in either case the title keeps its plain text.
                if (billingHelper != null && !billingHelper.price.isEmpty()) {
                    getPremium.setTitle(getString(R.string.get_premium) + " (" + billingHelper.price + ")");
                }
                getPremium.setOnPreferenceClickListener(this::openPremiumPurchase);
            }

            findPreference("premium_preferences").setEnabled(false);
        }
    }

    @Override
    public void onBillingReady() {
        Logger.log("SettingsActivity.updateData()");
        // Skips the refresh when no session manager exists, since updateUi uses it; otherwise the
        // refresh is posted so it runs on the UI thread whatever thread delivers this callback.
        if (sessionManager == null) {
            return;
        }
        runOnUiThread(this::refreshUiLater);
    }

    @Override
    public Context getContext() {
        Logger.log("SettingsActivity.getContext()");
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the intro, including a plain back press, starts loading preferences,
        // since only the request code is checked.
        if (requestCode == 4202) {
            startInitPreferencesThread();
            return;
        }

        // Codes other than 10001 return here without reaching the superclass.
        if (requestCode != 10001) {
            return;
        }

        // When the billing helper does not consume the result, it falls through to the default
        // handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.log("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("SettingsActivity.onCreate()");

        addPreferencesFromResource(R.xml.preference);

        findPreference("download_app").setOnPreferenceClickListener(this::openDownloadAppUri);
        findPreference("show_info").setOnPreferenceClickListener(this::openIntroFromSettings);

        updateUi();

        if (IntroActivity.wasIntroduced(this)) {
            startInitPreferencesThread();
        } else {
            IntroActivity.startIntroForResult(this);
        }

        billingHelper = BillingUtils.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Logger.log("SettingsActivity.onDestroy()");
        // Disposed and nulled when the activity ends; onResume, which always follows onCreate,
        // relies on the field being set.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        Logger.log("SettingsActivity.onDestroy() super");
        super.onDestroy();
        Logger.log("SettingsActivity.Destroyed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference edits produce toasts and session
        // writes only while this screen is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.log("SettingsActivity.onRequestPermissionsResult(" + requestCode + ", " + permissions + ", " + grantResults + ")");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4201 is the settings permission request; a denial asks again through checkPermissions.
        if (requestCode == 4201 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startInitPreferencesThread();
            } else {
                checkPermissions(Manifest.permission.READ_CALENDAR);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.log("SettingsActivity.onResume()");

        billingHelper.queryPurchases(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Until the intro has been completed, neither the permission nor the battery check runs
        // here; the intro requests calendar access itself.
        if (IntroActivity.wasIntroduced(this)) {
            checkPermissions(Manifest.permission.READ_CALENDAR);
            startBatteryCheck();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.log("SettingsActivity.onSharedPreferenceChanged key: " + key);
        boolean mustMakeToast = false;
        // Needs syncPeriodPreference and calendarsPreference, which initPreferences sets before its
        // calendar permission check.
        switch (key) {
            // Mirrors updateSummaries for the summary text, then stores the raw value under
            // "syncPeriod".
            case "sync_period":
                String summ = syncPeriodPreference.getValue().equals("-1") ? "" : getString(R.string.every) + " ";
                syncPeriodPreference.setSummary(summ + syncPeriodPreference.getEntry());
                sessionManager.putString("syncPeriod", syncPeriodPreference.getValue());
                mustMakeToast = true;
                break;
            case "calendars_list":
                String calendars = "";
                String names = "";

                // Selected ids are joined two ways, "1,3," for storage and "Work, Home, " for
                // display, then trimmed to "1,3" and "Work, Home"; an empty selection stores null
                // instead.
                for (CharSequence calendarId : calendarsPreference.getValues()) {
                    calendars += calendarId + ",";
                    names += calendarNames.get(calendarId) + ", ";
                }

                String calendarSummary = "";
                if (calendars.isEmpty()) {
                    sessionManager.putString("calendarsList", null);
                } else {
                    sessionManager.putString("calendarsList", calendars.substring(0, calendars.length() - 1));
                    calendarSummary = names.substring(0, names.length() - 2);
                }

                calendarsPreference.setSummary(calendarSummary);
                mustMakeToast = true;
                break;
            case "show_tomorrow_events":
            case "show_ongoing_event":
                mustMakeToast = true;
                break;
        }

        // Only the four handled keys raise the manual-sync toast; other keys are ignored.
        if (mustMakeToast) {
            Toast.makeText(this, getString(R.string.manual_sync), Toast.LENGTH_LONG).show();
        }
    }
}
