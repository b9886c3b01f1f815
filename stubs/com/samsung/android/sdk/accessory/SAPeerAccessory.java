// Stand-in for Samsung's accessory SDK peer accessory: the watch device, known by its product id.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
