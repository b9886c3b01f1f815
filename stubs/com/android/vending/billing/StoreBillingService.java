// Stand-in for the Google Play store's in-app billing service (the store's side): it answers
// unpaid, with no purchases, details only for products given to it, and buys that end cancelled.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    private final Map<String, JSONObject> products = new HashMap<>();

    /** Offers a product; getSkuDetails lists it for its type. */
    public void addProduct(String productId, String type, String price) {
        try {
            products.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("type", type)
                    .put("price", price)
                    .put("title", productId)
                    .put("description", productId));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * The buy intent opens the store's purchase screen, which the user leaves cancelled. The store
     * makes it in its own process; here the host's application stands in for that.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("type", type);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }
}
