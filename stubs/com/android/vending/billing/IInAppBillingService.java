// Stand-in for the Google Play in-app billing v3 service interface (AIDL-generated on a phone):
// the calls the app makes, with a local-binder Stub only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /** Returns 0 when the given item type ("inapp" or "subs") is supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the products in ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST (JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and BUY_INTENT, the PendingIntent that runs the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * Owned items: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     * INAPP_DATA_SIGNATURE_LIST and, when more follow, INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** Base of a service implementation; a client gets the interface back through asInterface. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
