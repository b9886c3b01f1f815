/*
 * Forwards each received broadcast to its listener without reading the intent; BillingUtils
 * registers it for purchases-updated broadcasts and re-queries inventory in response.
 */
package shu.gear.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchasesReceiver extends BroadcastReceiver {
    private final PurchaseListener listener;

    public PurchasesReceiver(PurchaseListener listener) {
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null)
            listener.onPurchasesUpdated();
    }

    public interface PurchaseListener {
        void onPurchasesUpdated();
    }
}
