// Stand-in for the in-app billing service: no store is reachable here, so nothing is ever bought.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

public final class BillingService {
    private static volatile boolean purchased;

    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    private BillingService() {
    }

    /** Answers the stored purchase state: false unless a test has set it. */
    public static boolean isPurchased(Context context, String sku) {
        return purchased;
    }

    /** No store here: the purchase is answered as not paid. */
    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseResult(false);
    }

    /** Only tests call this, to act as if the item had (or had not) been bought. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
