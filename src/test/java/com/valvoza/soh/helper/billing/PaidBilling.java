/*
 * Robolectric shadow that replaces three IabHelper calls with synchronous answers driven by the
 * static owned list, so purchases succeed only for SKUs placed in it.
 */
package com.valvoza.soh.helper.billing;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only: makes the billing stand-in paid for the SKUs in {@link #owned}. A test uses it with
 * {@code @Config(shadows = PaidBilling.class, instrumentedPackages = "com.valvoza.soh.helper.billing")}.
 */
@Implements(IabHelper.class)
public class PaidBilling {

    /**
     * Static and shared across tests, so SKUs stay in it until consumed or cleared.
     */
    public static final List<String> owned = new ArrayList<>();

    @Implementation
    protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : owned) inventory.addPurchase(new Purchase(sku));
        // The listener runs on the calling thread before this returns, with result code 0.
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    @Implementation
    protected void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        // Any SKU not in owned reports -1005 with a null purchase.
        if (owned.contains(sku)) listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
        else listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
    }

    @Implementation
    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        // Consuming removes one occurrence of the SKU, so it is no longer owned afterwards.
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }
}
