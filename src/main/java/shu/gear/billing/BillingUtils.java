/*
 * Runs in-app billing for one premium one-time item and one premium subscription through a shared
 * IabHelper. Entitlement flags go to secure preferences, and order details and counters go to
 * default shared preferences. The constructor starts helper setup. When setup succeeds, a
 * purchases-updated receiver is registered and inventory is queried. The inventory listener passes
 * each SKU's purchase to handlePurchase, then either starts a price query or calls onBillingReady.
 * Each getInstance call raises a shared count and each dispose lowers it; only the dispose that
 * reaches zero unregisters the receiver and disposes the helper.
 */
package shu.gear.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.analytics.DeviceNames;
import app.analytics.Logger;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import shu.gear.calwatchanalog.R;

public class BillingUtils implements PurchasesReceiver.PurchaseListener {
    /**
     * Used by handlePurchase to format the purchase time saved as orderTime: day.month.year,
     * 24-hour time, then the zone offset.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);
    /**
     * Created lazily by whichever of saveSecure or getSecureValue runs first, using the context
     * passed to that call, and then shared by the static and instance methods.
     */
    private static SecurePreferences securePreferences = null;
    /**
     * Guards instance and instanceCount, so getInstance and dispose see a consistent pair.
     */
    private static final Object lock = new Object();
    /**
     * Counts the getInstance calls that no dispose has yet matched; the helper and receiver are
     * released only when it drops to zero.
     */
    private static int instanceCount = 0;
    private static BillingUtils instance = null;
    private PurchasesReceiver receiver;
    private IabHelper helper;
    private DataUpdater dataUpdater;
    private Context context;
    private FirebaseAnalytics analytics;
    /**
     * Stays empty until onSkuDetailsQueried stores the listed price; queryPrices runs a price
     * query only while this is empty.
     */
    public String price = "";
    private FirebaseCrashlytics crashlytics =
            FirebaseCrashlytics.getInstance();
    /**
     * setDataUpdater must run first, because it sets context, which the analytics instance and the
     * helper both need. Setup is asynchronous and continues in onSetupFinished.
     */
    private BillingUtils(DataUpdater _dataUpdater) {
        Logger.log("Bill(...)");
        setDataUpdater(_dataUpdater);

        analytics = FirebaseAnalytics.getInstance(context);

        final String publicKeyBase64 = "YOUR_BASE64_PUBLIC_KEY";

        Logger.log("Bill: Creating IAB helper.");
        helper = new IabHelper(context, publicKeyBase64);
        // enable debug logging (for a production application, you should set this to false).
        helper.enableDebugLogging(false);

        Logger.log("Bill: Starting setup.");
        // The result arrives later through the lambda; nothing else happens until onSetupFinished
        // runs.
        helper.startSetup(result -> onSetupFinished(result));
    }

    private void logPurchaseCanceled(){
        // Non-fatal report marking a canceled purchase
        crashlytics.recordException(new Exception());
    }
    private void logPurchaseFailed(){
        // Non-fatal report marking a failed purchase
        crashlytics.recordException(new Exception());

    }
    private void logPurchaseShown() {
        // Non-fatal report marking a shown purchase flow
        crashlytics.recordException(new Exception());

    }
    private void logPurchaseSuccess() {
        // Non-fatal report marking a successful purchase
        crashlytics.recordException(new Exception());

    }

    /**
     * apply() writes asynchronously, but the value is visible at once to later reads of the same
     * preferences, such as getPurchaseCount.
     */
    private void saveInt(final String name, final int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    /** Accepts every purchase; the developer payload is read but not checked. */
    private boolean verifyPurchase(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }
    /**
     * Applies one inventory or purchase-result entry. For a purchase that passes verifyPurchase,
     * it logs success only on the purchase's first day, tags Crashlytics with the order id and
     * stores it, then sets the premium flag that matches the SKU. A SKU matching neither constant
     * returns after saving userId, without a flag or order details. A null purchase sets the flag
     * to "false": ITEM_SKU clears isPremium, and any other SKU clears isPremiumSub.
     */
    private void handlePurchase(Purchase purchase, String sku) {
        if (purchase != null && verifyPurchase(purchase)) {
            String userId = purchase.getOrderId();
            Long timeNow = new Date().getTime();
            Long timePurchased = purchase.getPurchaseTime();
            // Whole days since purchase, truncated. For example, 3 hours is 10,800,000 ms, which
            // divides by 86,400,000 to give 0, so both success events fire. 30 hours gives 1, so
            // they are skipped on later inventory refreshes.
            int diffInDays = (int) ((timeNow - timePurchased) / (1000 * 60 * 60 * 24));
            String purchaseTimeStr = DATE_FORMAT.format(new Date(purchase.getPurchaseTime()));
            String phoneType = DeviceNames.getDeviceName(true);
            String watchType = DeviceNames.getWearableName(context, true);
            if (diffInDays == 0) {
                Bundle b = createPurchaseBundle("purchase_success");
                b.putString("data",
                        userId + " " +
                                phoneType + " " + watchType);
                analytics.logEvent("purchase_success", b);
            }

            // The plain order id is saved as userId before the subscription suffix is added below,
            // so only orderId carries ".SUB".
            crashlytics.setUserId(userId);
            saveString("userId", userId);

            if (sku.equals(ITEM_SKU)) {
                saveSecure("isPremium", "true", context);
            } else if (sku.equals(ITEM_SKU_SUB)) {
                saveSecure("isPremiumSub", "true", context);
                // A subscription order with id X is saved as orderId "X.SUB" and as the
                // Crashlytics "Order id" key.
                userId += ".SUB";
            } else {
                return;
            }
            saveString("orderId", userId);
            saveString("orderTime", purchaseTimeStr);
            crashlytics.setCustomKey("Order id", userId);
            crashlytics.setCustomKey("Order time", purchaseTimeStr);

            if (diffInDays == 0) {
                logEvent("purchase_success");
            }
        } else {
            // Reached when the inventory holds no purchase for this SKU, so an expired or refunded
            // purchase clears its flag on the next refresh.
            if (sku.equals(ITEM_SKU)) {
                saveSecure("isPremium", "false", context);
            } else {
                saveSecure("isPremiumSub", "false", context);
            }
        }
    }

    private void saveString(final String name, final String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Static so it can share securePreferences with the static getters; the context argument
     * matters only on the call that creates the store.
     */
    private static void saveSecure(final String name, final String value, final Context _context) {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(
                    _context, "file", "YOUR_PREFERENCES_KEY", true);
        }
        securePreferences.put(name, value);
    }

    /**
     * Shared by setup completion and the purchases-updated broadcast, so both re-read ownership
     * through the same inventory listener.
     */
    private void refreshInventory() {
        queryPurchases(dataUpdater);
    }

    /**
     * Sets the device keys on Crashlytics before recording the event. An event name not in the
     * switch still updates the keys but records nothing.
     */
    private void logEvent(final String event) {
        final String phoneType = DeviceNames.getDeviceName(true);
        final String watchType = DeviceNames.getWearableName(context, true);
        crashlytics.setCustomKey("Phone Name", phoneType);
        crashlytics.setCustomKey("Watch Name", watchType);
        crashlytics.setCustomKey("FINGERPRINT", Build.FINGERPRINT);

        switch (event) {
            case "purchase_show":
                logPurchaseShown();
                break;
            case "purchase_canceled":
                logPurchaseCanceled();
                break;
            case "purchase_failed":
                logPurchaseFailed();
                break;
            case "purchase_success":
                logPurchaseSuccess();
                break;
        }
    }

    /**
     * Supplies the context used for preferences, dialogs and receivers, and receives
     * onBillingReady when a query or purchase completes. launchPurchaseFlow casts it to Activity,
     * so an updater that starts purchases must be an Activity.
     */
    public interface DataUpdater {
        void onBillingReady();

        Context getContext();
    }

    /**
     * Replaces both the updater and the context, so later callbacks, dialogs and the receiver
     * unregistration all use the most recent caller's context.
     */
    private void setDataUpdater(DataUpdater _dataUpdater) {
        Logger.log("Bill.setDataUpdater(...)");
        dataUpdater = _dataUpdater;
        context = dataUpdater.getContext();
    }

    /**
     * Shows the dialog only when the current context is an Activity; otherwise the cast throws and
     * the message is only logged.
     */
    private void showAlertDialog(String message) {
        Logger.log("AlertDialogOk: " + message);
        Activity activity = null;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            return;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        AlertDialog alertDialog = bld.create();
        alertDialog.show();
    }

    private void showError(String error) {
        String message = "Error: " + error;
        Logger.logError(message);
        showAlertDialog(message);
    }

    /**
     * Called when the ownership query finishes. A null helper means dispose ran meanwhile, so the
     * callback quits. If queryPrices returns true, it has taken over the onBillingReady call,
     * either from its callback or directly on failure. Otherwise the call happens here, so each
     * successful query leads to one ready call. A failed query shows an error and calls nothing.
     */
    IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener =  new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.log("Bill: Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (helper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Logger.log("Bill: Query inventory was successful.");

            // FIRE PURCHASES
            handlePurchase(inventory.getPurchase(ITEM_SKU), ITEM_SKU);
            handlePurchase(inventory.getPurchase(ITEM_SKU_SUB), ITEM_SKU_SUB);
            if (!queryPrices()) {
                Logger.log("Bill: Initial inventory query finished; enabling main UI.");
                if (dataUpdater != null)
                    dataUpdater.onBillingReady();
            }
        }
    };

    /**
     * _dataUpdater is used only when no instance exists yet; later calls get the existing instance
     * unchanged but still raise the count, so each must be matched by dispose.
     */
    public static BillingUtils getInstance(DataUpdater _dataUpdater) {
        Logger.log("Bill.getInstance(...)");
        synchronized (lock) {
            if (instance == null) {
                instance = new BillingUtils(_dataUpdater);
            }
            instanceCount++;
            return instance;
        }
    }

    /**
     * Returns 0 for a counter that was never saved.
     */
    private int getPurchaseCount(final String name) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(name, 0);
    }

    /**
     * Every key is prefixed with paramName. For example, "purchase_show" gives
     * "purchase_showandroid", "purchase_showcountry", "purchase_showphone_name" and
     * "purchase_showphone_type".
     */
    private Bundle createPurchaseBundle(String paramName) {
        Bundle b = new Bundle();
        b.putString(paramName + "android", DeviceNames.getAndroidVersion());
        b.putString(paramName + "country", Locale.getDefault().getDisplayCountry(Locale.US));
        b.putString(paramName + "phone_name", DeviceNames.getDeviceName(true));
        b.putString(paramName + "phone_type", DeviceNames.getDeviceName(false));
        return b;
    }

    private static final String ITEM_SKU = "gear_cal_watch_analog_premium";
    private static final String ITEM_SKU_SUB = "sub_galaxy_calendar_analog_premium";

    /**
     * Returns false only when setup is unfinished or another async operation runs. It returns true
     * even if launching then throws async-in-progress, after showing an error. The subscription is
     * offered when supported, otherwise the one-time item. The show counter is raised first, so
     * the first show logs type "subscription" or "once", and the third logs "subscription 3" or
     * "once 3".
     */
    public boolean launchPurchaseFlow(DataUpdater _dataUpdater) {
        if (!helper.isSetupDone() || helper.isAsyncInProgress())
            return false;

        setDataUpdater(_dataUpdater);
        try {
            int purchaseCount = getPurchaseCount("purchase_show") + 1;
            saveInt("purchase_show", purchaseCount);
            Bundle b = createPurchaseBundle("purchase_show");
            if (isSubscriptionSupported()) {
                // The updater is cast to Activity here, because the helper needs an Activity to
                // start the purchase screen.
                helper.launchPurchaseFlow((Activity) _dataUpdater,
                        ITEM_SKU_SUB, "subs",
                        null, RC_REQUEST, purchaseFinishedListener,
                        "");
                b.putString("purchase_show" + "purchase_type",
                        "subscription" + (purchaseCount > 1 ? " " + purchaseCount : "")
                        );
            } else {
                helper.launchPurchaseFlow((Activity) _dataUpdater,
                        ITEM_SKU, RC_REQUEST,
                        purchaseFinishedListener, "");
                b.putString("purchase_show" + "purchase_type",
                        "once" + (purchaseCount > 1 ? " " + purchaseCount : ""));
            }
            analytics.logEvent("purchase_show", b);
            logEvent("purchase_show");
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error launching purchase flow. Another async operation in progress.");
            return true;
        }
    }


    /**
     * Starts a details query for both SKUs only while the price is unknown, the user is not
     * premium, and the helper is idle. A true return means onBillingReady is already handled: by
     * onSkuDetailsQueried, or directly below if the query cannot start. On false, the caller must
     * call it.
     */
    public boolean queryPrices() {
        if (price.isEmpty() &&
                !isPremium(context) &&
                helper.isSetupDone() && !helper.isAsyncInProgress()) {
            Logger.log("Bill.queryPrice()");
            try {
                helper.queryInventoryAsync(true,
                        new ArrayList<String>() {{add(ITEM_SKU);}},
                        new ArrayList<String>() {{add(ITEM_SKU_SUB);}},
                        (result, inventory) -> onSkuDetailsQueried(result, inventory));
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.logError(e.getMessage());
                if (dataUpdater != null)
                    dataUpdater.onBillingReady();
            }
            return true;
        }
        return false;
    }

    /**
     * Receives the purchase-screen result. A user cancel logs analytics and, when subscriptions
     * are supported, opens an explanation screen. Any other failure, or a purchase failing
     * verifyPurchase, shows an error and logs purchase_failed. Success stores the purchase under
     * its own SKU and calls onBillingReady. Only the success path calls onBillingReady.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (helper == null) return;

            // -1005: the user canceled the purchase
            if (result.getResponse() == -1005) {
                Bundle p1 = createPurchaseBundle("purchase_canceled");
                analytics.logEvent("purchase_canceled", p1);
                logEvent("purchase_canceled");
                if (!isSubscriptionSupported())
                    return;

                Intent intent = new Intent(context, TextActivity.class);
                final Bundle params = new Bundle();
                params.putInt("title", R.string.subscription_explanation_title);
                params.putInt("text", R.string.subscription_explanation_text);
                // Required because context may not be an Activity, and starting an activity from a
                // non-Activity context needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(params);
                context.startActivity(intent);
                return;
            } else if (result.isFailure()) {
                showError("Error purchasing: " + result);
                Bundle p1 = createPurchaseBundle("purchase_failed");
                p1.putString("error", result.getMessage());
                analytics.logEvent("purchase_failed", p1);
                logEvent("purchase_failed");
                return;
            } else if (!verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                Bundle p1 = createPurchaseBundle("purchase_failed");
                p1.putString("error", "PayloadIsIncorrect");
                analytics.logEvent("purchase_failed", p1);
                logEvent("purchase_failed");
                return;
            }

            Logger.log("Purchase successful.");
            handlePurchase(purchase, purchase.getSku());
            if (dataUpdater != null)
                dataUpdater.onBillingReady();
        }
    };

    /**
     * Returns silently when setup is unfinished or the helper is busy. The updater is swapped
     * before querying, so mQueryInventoryFinishedListener reports to this caller.
     */
    public void queryPurchases(DataUpdater _dataUpdater) {
        Logger.log("Bill.queryPurchasedItems()");
        if (!helper.isSetupDone() || helper.isAsyncInProgress()) return;

        setDataUpdater(_dataUpdater);
        try {
            helper.queryInventoryAsync(mQueryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Picks the details for the SKU that launchPurchaseFlow would offer, so the shown price
     * matches the flow. A null inventory or missing details leave price empty. onBillingReady runs
     * either way, even when the query failed.
     */
    private void onSkuDetailsQueried(IabResult result, Inventory inventory) {
        Logger.log("Bill: Query sku details inventory finished.");
        if (helper == null) return;

        if (inventory != null) {
            SkuDetails skuDetails =
                    isSubscriptionSupported() ? inventory.getSkuDetails(ITEM_SKU_SUB) :
                            inventory.getSkuDetails(ITEM_SKU);

            if (skuDetails != null) {
                price = skuDetails.getPrice();
            }
        }
        if (dataUpdater != null)
            dataUpdater.onBillingReady();
    }

    /**
     * Failed setup returns without registering the receiver or querying, so onBillingReady is not
     * called from this path.
     */
    private void onSetupFinished(IabResult result) {
        Logger.log("Bill: IAB Setup finished.");

        if (!result.isSuccess()) {
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (helper == null)
            return;

        // Listen to incoming purchases
        receiver = new PurchasesReceiver(this);
        // The receiver is registered on the context current at setup. dispose unregisters it from
        // whatever context is current then.
        IntentFilter filter = new IntentFilter(
                "com.android.vending.billing.PURCHASES_UPDATED");
        context.registerReceiver(receiver, filter);

        // Fire purchases
        refreshInventory();
    }

    /**
     * Called by PurchasesReceiver when a purchases-updated broadcast arrives.
     */
    @Override
    public void onPurchasesUpdated() {
        Logger.log("Bill.receivedBroadcast() - Received broadcast notification. Querying inventory.");
        refreshInventory();
    }

    /**
     * Only the call that brings the count to zero releases anything. It clears instance so the
     * next getInstance builds a fresh object; earlier calls only decrement.
     */
    public void dispose() {
        Logger.log("Bill.dispose()");
        synchronized (lock) {
            instanceCount--;
            if (instanceCount == 0) {
                Logger.log("Bill.disposing");
                instance = null;
                dataUpdater = null;
                if (receiver != null) {
                    try {
                        // IllegalArgumentException, thrown when the receiver is not registered
                        // with this context, is ignored. receiver is cleared in every case.
                        context.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException ignored) {
                    } finally {
                        receiver = null;
                    }
                }
                context = null;
                if (helper != null) {
                    Logger.log("Bill.mHelper.disposeWhenFinished()");
                    // Lets any running async operation finish before the helper is released.
                    // Setting helper to null makes pending listeners return early.
                    helper.disposeWhenFinished();
                    helper = null;
                }
            }
        }
        Logger.log("Bill.disposed");
    }

    /**
     * Passed to both launchPurchaseFlow calls so the helper can recognise its own result in
     * handleActivityResult.
     */
    private static final int RC_REQUEST = 10001; // request code of the purchase flow

    /**
     * Must be called from the activity's onActivityResult. It returns true when the helper
     * consumed the result, which then reaches purchaseFinishedListener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Bill.handleActivityResult(...) result: " + resultCode);
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when either flag reads "true"; Boolean.valueOf ignores case, and a missing value counts
     * as false.
     */
    public static boolean isPremium(Context context) {
        String isPremium = getSecureValue("isPremium", context);
        return (isPremium != null && Boolean.valueOf(isPremium)) ||
                isPremiumSub(context);
    }

    /**
     * Returns null when the name was never stored, which the premium checks treat as false.
     */
    private static String getSecureValue(String name, Context _context) {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(
                    _context, "file", "YOUR_PREFERENCES_KEY", true);
        }
        return securePreferences.getString(name);
    }

    public static boolean isPremiumSub(Context context) {
        String isPremiumSub = getSecureValue("isPremiumSub", context);
        return isPremiumSub != null && Boolean.valueOf(isPremiumSub);
    }

    private boolean isSubscriptionSupported() {
        return helper.subscriptionsSupported() == true;
    }

    /**
     * A trial lasts one hour. A stored trial_time ends the trial one hour after it, whatever the
     * argument. The given start must not be in the future. Once an hour has passed from it, it is
     * stored and false is returned, so later calls fail from the stored value. For example, a
     * start 30 minutes ago returns true, and 90 minutes ago saves and returns false. Any
     * exception, such as a non-numeric string in Long.valueOf, returns false.
     */
    public static boolean isTrialValid(Context context, String trialTimeStr) {
        try {
            final String trialTimeOld = getSecureValue("trial_time", context);

            Calendar trialTime = Calendar.getInstance();
            final Calendar currentTime = Calendar.getInstance();
            if (trialTimeOld != null) {
                // invalid once an hour has passed since the stored trial start
                trialTime.setTimeInMillis(Long.valueOf(trialTimeOld));
                // Adding one HOUR_OF_DAY moves the instant forward by one hour, rolling over into
                // the next day when needed.
                trialTime.add(Calendar.HOUR_OF_DAY, 1);
                if (trialTime.compareTo(currentTime) < 0) {
                    return false;
                }
            }
            if (trialTimeStr != null) {
                // check trial_time not in the future
                trialTime.setTimeInMillis(Long.valueOf(trialTimeStr));
                if (trialTime.compareTo(currentTime) > 0) {
                    return false;
                }

                // invalid once an hour has passed since the given start; remember it
                trialTime.add(Calendar.HOUR_OF_DAY, 1);
                if (trialTime.compareTo(currentTime) < 0) {
                    saveSecure("trial_time", trialTimeStr, context);
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.logException(ex);
            return false;
        }
    }
}
