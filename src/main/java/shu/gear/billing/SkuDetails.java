/*
 * Parses one product listing from JSON, keeping productId and price for lookups and the raw text
 * for toString. Missing fields become empty strings through optString, malformed JSON makes the
 * constructor throw JSONException, and the itemType argument is not kept.
 */
package shu.gear.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String productId;
    private final String price;
    private final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getPrice() { return price; }
    public String getProductId() {
        return productId;
    }
    @Override
    public String toString() { return "SkuDetails:" + json; }
}
