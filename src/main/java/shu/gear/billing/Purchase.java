/*
 * Holds the item type and four fields read from one purchase's JSON, all fixed at construction.
 */
package shu.gear.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase, read from the store's purchase data (JSON) and its signature.
 */
public class Purchase {
    private final String itemType;  // "inapp" or "subs"
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String developerPayload;

    /**
     * Only malformed JSON throws. A missing field falls back to the opt getters' defaults, so {}
     * gives an empty sku and a purchaseTime of 0.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.orderId = o.optString("orderId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getOrderId() { return orderId; }
    public long getPurchaseTime() { return purchaseTime; }
    public String getDeveloperPayload() { return developerPayload; }
}
