/*
 * Robolectric tests of premium billing as the settings screen, the events loader and BillingUtils
 * use it, with StoreBillingService bound for the store's billing intent. Each test clears
 * BillingUtils's cached SecurePreferences and marks the intro as done. settle then lets billing's
 * worker threads finish and their main-looper posts run before the assertions. buy drives one
 * purchase flow from the premium preference's click to the activity result and returns the dialog
 * message it produced.
 */
package shu.gear.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shu.gear.calwatchanalog.EventsLoader;
import shu.gear.calwatchanalog.R;
import shu.gear.calwatchanalog.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {
    /**
     * The premium subscription SKU the flow is expected to buy.
     */
    private static final String SUB = "sub_galaxy_calendar_analog_premium";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;

    @Before
    public void introduced() throws Exception {
        forgetSecurePreferences();
        // Written synchronously with commit, so the flag is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("was_introduced", true).commit();
    }

    @After
    public void release() throws Exception {
        if (controller != null) {
            // Takes a started activity through the rest of its lifecycle; tests that start none
            // leave controller null.
            controller.pause().stop().destroy();
        }
        forgetSecurePreferences();
    }

    /** BillingUtils keeps its SecurePreferences for good; each test's application gets its own. */
    private static void forgetSecurePreferences() throws Exception {
        // Reflection resets the private static field to null.
        Field field = BillingUtils.class.getDeclaredField("securePreferences");
        field.setAccessible(true);
        field.set(null, null);
    }

    private void bind(StoreBillingService store) {
        // Makes bindService with IabHelper's intent connect to the given store as the service
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Lets billing's worker threads finish and their results run on the main looper. */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms, about half a second, running queued main-looper tasks after each
        // sleep.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Binds the store before the activity exists, so billing setup in the activity reaches it.
     */
    private SettingsActivity start(StoreBillingService store) throws InterruptedException {
        bind(store);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settle();
        // Forgets activities started during setup, so later checks see only those the test's own
        // steps start.
        shadowOf(app).clearNextStartedActivities();
        return controller.get();
    }

    /** Clicks "Get premium", hands the flow's result back as the store would, returns the error shown. */
    private String buy(SettingsActivity activity, int resultCode, Intent result) throws InterruptedException {
        Preference premium = activity.findPreference("get_premium");
        assertTrue(premium.getOnPreferenceClickListener().onPreferenceClick(premium));
        // The request code passed to startIntentSenderForResult, read back so the result matches
        // the flow.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // Delivers the result as the store would, which reaches the helper's handleActivityResult.
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, result);
        settle();
        // Null when no dialog has been shown; otherwise the latest dialog's message.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void getPremiumRunsTheSubscriptionFlow() throws Exception {
        SettingsActivity activity = start(new StoreBillingService());
        buy(activity, Activity.RESULT_CANCELED, null);
        // Started last: the explanation the store's cancel opens; before it, the store's buy screen.
        Intent explanation = shadowOf(app).getNextStartedActivity();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The buy screen's intent carries the SKU and type, showing the flow asked for the premium
        // subscription as "subs".
        assertEquals(SUB, store.getStringExtra("sku"));
        assertEquals("subs", store.getStringExtra("type"));

        // Builds TextActivity from the captured intent to check which string resources it was
        // given.
        Activity text = Robolectric.buildActivity(TextActivity.class, explanation).setup().get();
        assertEquals(app.getString(R.string.subscription_explanation_title), text.getTitle().toString());
        ViewGroup content = text.findViewById(android.R.id.content);
        // TextActivity's content is a ScrollView whose first child is the TextView.
        TextView view = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.subscription_explanation_text), view.getText().toString());

        // A store error shows the error dialog.
        String error = buy(activity, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        // Code 6 is described as "Fatal error", wrapped in IabHelper's "Problem purchasing item."
        // message.
        assertEquals("Error: Error purchasing: IabResult: Problem purchasing item. (response: Fatal error)", error);
    }

    @Test
    public void inventoryStoresNotPremiumAndShowsThePrice() throws Exception {
        // A one-element array, so the anonymous subclass can count the calls.
        int[] queries = {0};
        StoreBillingService store = new StoreBillingService() {
            @Override
            public Bundle getPurchases(int api, String packageName, String type, String token) {
                queries[0]++;
                return super.getPurchases(api, packageName, type, token);
            }
        };
        // Offers the subscription at $1.99 and owns nothing.
        store.addProduct(SUB, "subs", "$1.99");
        SettingsActivity activity = start(store);
        // Opens the file and secret the test expects BillingUtils to use, with encrypted keys, to
        // read what the inventory query stored.
        SecurePreferences secure = new SecurePreferences(app, "file", "YOUR_PREFERENCES_KEY", true);
        // Stored as the text "false", since nothing is owned.
        assertEquals("false", secure.getString("isPremiumSub"));
        assertEquals("false", secure.getString("isPremium"));
        // The queried price appears in the preference's title.
        assertEquals("Get premium ($1.99)", activity.findPreference("get_premium").getTitle().toString());

        // A purchases-updated broadcast queries the inventory again.
        int before = queries[0];
        // Sent after the count was taken, so any rise comes from the query the broadcast triggers.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();
        assertTrue(queries[0] > before);
    }

    @Test
    public void purchaseThatDoesNotVerifyIsNotPremium() throws Exception {
        // Purchase JSON for the premium subscription SKU.
        String data = "{\"productId\":\"" + SUB + "\",\"orderId\":\"GPA.1\",\"purchaseTime\":1}";
        SettingsActivity activity = start(new StoreBillingService() {
            @Override
            public Bundle getPurchases(int api, String packageName, String type, String token) {
                Bundle owned = super.getPurchases(api, packageName, type, token);
                // Adds one owned entry to each parallel list, with a signature the test expects to
                // fail verification.
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(SUB);
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmVk");
                return owned;
            }
        });
        // The inventory query skips the unverified purchase, so the user is not premium.
        assertFalse(BillingUtils.isPremium(app));

        String error = buy(activity, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        // The error message is also the assertion's text, so a failure shows what was reported.
        assertTrue(error, error.contains("Signature verification failed"));
        assertFalse(BillingUtils.isPremium(app));
    }

    @Test
    public void dueOrderCheckIsMarkedAndBillingReleased() throws Exception {
        // Only the store is bound; no activity is started.
        bind(new StoreBillingService());
        // Constructing EventsLoader is what triggers the order check tested here.
        new EventsLoader(app);
        settle();
        // The check stores today's day of the year under checkedOrderDay.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                PreferenceManager.getDefaultSharedPreferences(app).getInt("checkedOrderDay", -1));
        // No service connection stays bound once the check is done.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void trialIsValidForAnHourFromItsStart() {
        // A null start counts as valid, as does one a minute ago; a start a minute in the future
        // or two hours ago does not.
        long now = System.currentTimeMillis();
        assertTrue(BillingUtils.isTrialValid(app, null));
        assertTrue(BillingUtils.isTrialValid(app, String.valueOf(now - 60_000)));
        assertFalse(BillingUtils.isTrialValid(app, String.valueOf(now + 60_000)));
        assertFalse(BillingUtils.isTrialValid(app, String.valueOf(now - 2 * 3600_000)));
        // The expired start is remembered.
        assertFalse(BillingUtils.isTrialValid(app, null));
        // A start one minute ago, valid earlier in this test, now fails.
        assertFalse(BillingUtils.isTrialValid(app, String.valueOf(now - 60_000)));
    }
}
