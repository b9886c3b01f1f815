/*
 * Collects the result of one inventory query, keyed by SKU: listing details in one map and owned
 * purchases in the other. Adding another entry for the same SKU replaces the earlier one.
 */
package shu.gear.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 * An Inventory is handed to the inventory query listeners of {@link IabHelper}.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() { }
    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getProductId(), d);
    }
    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
    /**
     * Collects the SKUs of held purchases whose item type matches exactly, in map iteration order;
     * returns an empty list when none match.
     */
    List<String> getOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }
    public SkuDetails getSkuDetails(String sku) {return skuDetailsMap.get(sku);}
    /**
     * Returns null for a SKU with no purchase, which handlePurchase treats as not owned.
     */
    public Purchase getPurchase(String sku) {return purchaseMap.get(sku);}
}
