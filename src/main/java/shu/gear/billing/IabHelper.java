/*
 * Wraps the store's in-app billing service. startSetup must run first: it binds, records whether
 * in-app items and subscriptions are supported, and fills the service proxy that
 * launchPurchaseFlow and the inventory queries call directly. Only one async operation runs at a
 * time. startAsync sets asyncInProgress and throws if it is already set; finishAsync clears it in
 * the same main-thread task that then calls the listener. A purchase spans two calls:
 * launchPurchaseFlow saves the request code, item type and listener, and handleActivityResult
 * reads them back. Purchase data on both paths is checked against the RSA public key before it
 * counts.
 */
package shu.gear.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import app.analytics.Logger;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play in-app billing service (API 3). Binds to the service, checks billing support,
 * queries purchases and product details on a worker thread and runs the purchase flow. Listeners
 * are called on the main thread, after the async operation is marked finished.
 */
public class IabHelper {
    /**
     * Version sent with each service call; setup fails unless the service supports it for in-app
     * items.
     */
    private static final int API_VERSION = 3;
    /**
     * Item types sent to the service and stored in each Purchase and SkuDetails built from its
     * answers.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Store response codes used here; the helper's own codes are negative
    private static final int STORE_OK = 0;
    private static final int STORE_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes mark failures detected locally, so an IabResult can carry either a store
     * response or one of these without overlap.
     */
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_USER_CANCELLED = -1005;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int ERROR_UNKNOWN = -1008;

    // Bundle and intent keys of the billing API
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Used for the package name in every call and for both bindService and unbindService, which
     * must get the same context.
     */
    private final Context context;
    /**
     * Decoded again on each verification; a value that does not decode makes every verification
     * fail.
     */
    private final String publicKeyBase64;
    // Created on any thread; callbacks always go to the main looper
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;

    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; purchase and query
     * methods call it without a null check, so they need a finished setup.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set only after in-app support is confirmed; dispose clears it.
     */
    private boolean setupDone = false;
    /**
     * Decides in queryInventory whether subscription purchases and details are queried at all.
     */
    private boolean subscriptionsSupported = false;

    /**
     * Stays true from startAsync until the task posted by finishAsync runs, so a second operation
     * in that window throws.
     */
    private boolean asyncInProgress = false;
    /**
     * Name of the running operation for the exception message and logs; empty when idle.
     */
    private String asyncOperation = "";
    /**
     * Set by disposeWhenFinished while an operation runs; endAsync then disposes once it ends.
     */
    private boolean disposeAfterAsync = false;

    // The purchase flow waiting for its activity result
    private int requestCode;
    /**
     * Kept for handleActivityResult, which builds the Purchase with it because it reads only the
     * data and signature extras.
     */
    private String purchasingItemType;
    /**
     * Read by finishPurchase when a result arrives; dispose clears it.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Only stores its arguments; nothing is bound until startSetup.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKeyBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Goes to the app's Logger only while enableDebugLogging(true) is in effect.
     */
    private void logDebug(String msg) {
        if (debugLogging) {
            Logger.log("IAB: " + msg);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null unless the result carried parseable data; on a failed verification the parsed
     * purchase is still passed along with the error code.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inventory is null whenever the result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Thrown when an async operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds to the billing service and checks that it supports in-app items (and whether it
     * supports subscriptions). The listener gets the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Kept in a field so dispose can unbind the same connection.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface turns the binder into the service proxy; a null proxy is reported as
                // billing unavailable and setup stops.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(listener, new IabResult(STORE_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = context.getPackageName();
                try {
                    // In-app support is the gate: any non-OK code goes to the listener unchanged
                    // and setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != STORE_OK) {
                        finishSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional; a non-OK answer only leaves
                    // subscriptionsSupported false, and setup still succeeds.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == STORE_OK;
                } catch (RemoteException e) {
                    finishSetup(listener, new IabResult(ERROR_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Reached only after both checks returned without a RemoteException.
                setupDone = true;
                logDebug("Setup successful. Subscriptions: " + subscriptionsSupported);
                finishSetup(listener, new IabResult(STORE_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the proxy is dropped; setupDone and the connection are kept, and dispose
                // still unbinds.
                service = null;
            }
        };

        // Explicit intent to the store's package; binding is asynchronous, and setup continues in
        // onServiceConnected.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When binding cannot start, the listener is told right away that billing is unavailable.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            finishSetup(listener, new IabResult(STORE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, IabResult result) {
        // Posted to the main looper, so the setup listener runs there whether this is called from
        // startSetup's caller or from the connection callback.
        mainHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /** Starts the purchase flow of a one-time ("inapp") item. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // One-time items have no old SKUs to replace.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy intent for the item with startIntentSenderForResult; its result must
     * be handed to handleActivityResult. oldSkus (subscription upgrades) is not supported and
     * ignored.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // Throws before any state changes if another operation runs. From here, each handled
        // failure ends the operation through finishPurchase.
        startAsync("launchPurchaseFlow");
        // Saved for handleActivityResult, which matches the request code and reports to this
        // listener.
        this.requestCode = requestCode;
        purchasingItemType = itemType;
        purchaseListener = listener;
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    itemType, extraData);
            // A non-OK code means no buy intent was returned; the listener gets that store code as
            // is.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != STORE_OK) {
                finishPurchase(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // The async operation stays open after this call and ends only when
            // handleActivityResult reports the result.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            finishPurchase(new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            finishPurchase(new IabResult(ERROR_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase flow. Returns false when the request code is not the
     * flow's; otherwise the purchase listener gets the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code belongs to another flow of the activity; returning false lets
        // the caller handle it and leaves the purchase operation open.
        if (requestCode != this.requestCode) {
            return false;
        }
        // Checks go from outer to inner: activity result code, then the intent, then the store
        // code inside it, then the data and signature.
        if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(new IabResult(ERROR_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            finishPurchase(new IabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response: " + resultCode), null);
        } else if (data == null) {
            finishPurchase(new IabResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != STORE_OK) {
            // For example, RESULT_OK with RESPONSE_CODE 6 gives IabResult(6, "Problem purchasing
            // item."), which getResponseDesc describes as "Fatal error". A missing extra reads as
            // 0, the OK code.
            finishPurchase(new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            // Without both extras nothing can be verified, so the purchase is reported as an
            // unknown error with no Purchase.
            if (purchaseData == null || signature == null) {
                finishPurchase(new IabResult(ERROR_UNKNOWN,
                        "Purchase data or signature missing."), null);
                return true;
            }
            try {
                // Parsed before verifying so that a failed check can still name the SKU; malformed
                // JSON goes to the catch below.
                Purchase purchase = new Purchase(purchasingItemType, purchaseData, signature);
                if (verifyPurchase(purchaseData, signature)) {
                    finishPurchase(new IabResult(STORE_OK, "Success"), purchase);
                } else {
                    // The unverified purchase is handed over too, so callers must go by the result
                    // code and not by the Purchase being non-null.
                    finishPurchase(new IabResult(ERROR_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), purchase);
                }
            } catch (JSONException e) {
                finishPurchase(new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        // True means the result belonged to this flow, whatever its outcome.
        return true;
    }

    private void finishPurchase(IabResult result, Purchase purchase) {
        // Read now because endAsync may dispose, which nulls purchaseListener, before the posted
        // callback runs.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        finishAsync(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    /** Queries the owned items on a worker thread, without product details. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Same as the full query with no product details and no extra SKUs.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned items on a worker thread and, when querySkuDetails, the details of the
     * owned products and of the given ones.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus, QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Checked on the caller's thread before the worker starts, so a second query throws at
        // once.
        startAsync("refresh inventory");
        // The service calls block, so they run on a new thread; results return to the main thread
        // through finishAsync.
        new Thread(() -> {
            try {
                Inventory inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                finishAsync(() -> listener.onQueryInventoryFinished(
                        new IabResult(STORE_OK, "Inventory refresh successful."), inventory));
            } catch (IabException e) {
                // The listener gets the IabException's own result code and message.
                finishAsync(() -> listener.onQueryInventoryFinished(e.getResult(), null));
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabException {
        // Order matters: in-app purchases first, because in-app details start from the SKUs just
        // added as owned; subscriptions follow the same pattern only if setup found them
        // supported.
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
            }
            if (subscriptionsSupported) {
                queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                }
            }
        } catch (RemoteException e) {
            // Binder and JSON failures become IabException with the helper's codes; an
            // IabException from the query methods passes through unchanged.
            throw new IabException(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /** Adds the owned items of the type whose signature verifies; the others are left out. */
    private void queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        // Null asks for the first page; each response may carry a token for the next page, and an
        // empty or missing token ends the loop.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType,
                    continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            // A failed page aborts the whole inventory query with the store's code, dropping
            // purchases already added.
            if (response != STORE_OK) {
                throw new IabException(response, "Error querying owned items (" + itemType + ").");
            }
            ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists are parallel: the signature at index i belongs to the data at index i.
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String signature = signatureList.get(i);
                // An entry that fails verification is logged and skipped; it does not fail the
                // query.
                if (verifyPurchase(data, signature)) {
                    inventory.addPurchase(new Purchase(itemType, data, signature));
                } else {
                    Logger.logError("IAB: purchase signature verification failed; purchase left out.");
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Starts from the SKUs of this type already owned in the inventory, then adds the extra
        // ones not yet listed, so each SKU is asked once. For example, owned [a] with moreSkus [a,
        // b] gives [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask, the service is not called.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != STORE_OK) {
            throw new IabException(response, "Error querying product details (" + itemType + ").");
        }
        // Each JSON entry of the answer becomes one SkuDetails of this item type.
        for (String json : details.getStringArrayList(DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data with the public key. A key or
     * signature that does not decode verifies nothing.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is rebuilt on each call from the Base64 X.509 form; input that is not valid
            // Base64 makes Base64.decode throw IllegalArgumentException, caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Verifies over the UTF-8 bytes of the JSON exactly as received, so the string must
            // not be reformatted before this check.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.logError("IAB: signature not verified: " + e);
            // Any failure is reported as a failed verification instead of an exception, so callers
            // need only the boolean.
            return false;
        }
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        // Refuses to start while asyncInProgress is set and names both operations in the message.
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag before any dispose and before the callback in finishAsync, so a listener may
     * start the next operation.
     */
    private void endAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
        // Performs the dispose that disposeWhenFinished deferred.
        if (disposeAfterAsync) {
            dispose();
        }
    }

    /** On the main thread: marks the async operation finished, then runs the callback. */
    private void finishAsync(Runnable callback) {
        // Ending the operation and calling the listener run as one main-thread task, so no other
        // main-thread code sees the operation ended before its listener runs.
        mainHandler.post(() -> {
            endAsync();
            callback.run();
        });
    }

    /** Releases the service now, or once the running async operation has finished. */
    public void disposeWhenFinished() {
        // A running operation still needs the service, so the dispose is deferred to endAsync.
        if (asyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Marks the helper not set up, unbinds, then drops the proxy and the purchase listener.
     * serviceConnection is nulled so that a second dispose does not unbind again.
     */
    private void dispose() {
        logDebug("Disposing.");
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Maps the store's codes 0 to 8 and the helper's negative codes to text; any other code is
     * shown with its number, so 42 gives "Unknown response 42".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 2: return "Network down";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Invalid request (developer error)";
            case 6: return "Fatal error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception";
            case -1002: return "Bad response";
            case -1003: return "Signature verification failed";
            case -1004: return "Sending the intent failed";
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            case -1007: return "Missing purchase token";
            case -1008: return "Unknown error";
            case -1009: return "Subscriptions unavailable";
            case -1010: return "Invalid consumption";
            default: return "Unknown response " + code;
        }
    }
}
