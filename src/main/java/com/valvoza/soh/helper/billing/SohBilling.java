/*
 * Runs in-app purchases through IabHelper, with static fields shared by every call, so
 * setupBilling must run first to store the dialog context and create mHelper. Once setup succeeds,
 * the inventory listener copies owned one-time products into the stored user profile.
 * purchasePollPromotion keeps the poll in a static field and starts a purchase; the purchase
 * listener consumes a promote purchase, and the consume listener records it against that poll and
 * clears it. Failures go to complain, which logs and shows an alert.
 */
package com.valvoza.soh.helper.billing;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.security.SecureRandom;

import org.json.JSONObject;

public class SohBilling {

    /**
     * Set by purchasePollPromotion and read when consumption succeeds, so a second promotion
     * started before the first is consumed replaces it.
     */
    static JSONObject poll;

    public static Context context;
    public static IabHelper mHelper;

    final static int RC_REQUEST = 10001; // some arbitrary number to associate with purchase flow
    static String TAG = "SohBilling";

    static String POWER_ID = "com.valvoza.soh.power";
    static String ADFREE_ID = "com.valvoza.soh.noads";
    static String FILTERS_ID = "com.valvoza.soh.filters";
    static String PROMOTE_ID = "com.valvoza.soh.promote100";

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Only the promote SKU is consumed here, which lets the same product be bought again
            // for later polls; any other SKU only gets an alert.
            String sku = purchase.getSku();

            if (sku.equals(PROMOTE_ID)) {
                Log.d(TAG, "Purchase is promote, starting consumption");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else {
                alert("something else was purchased");
            }
        }
    };

    // Callback for when a consumption is finished
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;

            if (result.isSuccess()) {
                String sku = purchase.getSku();
                if (sku.equals(PROMOTE_ID)) {
                    // recordPurchase needs the poll stored when the purchase began, so this runs
                    // before the field is cleared.
                    SohService.recordPurchase("promote", SohBilling.poll);
                    alert("Poll Promoted!");
                    SohBilling.poll = null;
                }
            } else {
                complain("Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    // Callback for when the inventory query is finished
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("ProfileUpgradeActivity", "Query inventory finished.");
            if (result.isFailure()) {
                Log.d("ProfileUpgradeActivity", "Failed to query inventory: " + result);
                return;
            }

            Log.d("ProfileUpgradeActivity", "Query inventory was successful.");


            // If the profile cannot be read, the provider is closed and nothing is recorded or
            // saved.
            SohDataProvider sohDataProvider = new SohDataProvider(context);
            UserProfile userProfile;
            try {
                userProfile = sohDataProvider.getUserProfile();
            } catch (Exception e) {
                sohDataProvider.close();
                return;
            }

            // Power implies the other two, so it also sets noads and filters and the later checks
            // skip recording them. Example: power and noads owned on a fresh profile records only
            // "power", and all three flags end true.
            boolean powerPurchased = (inventory.getPurchase(POWER_ID) != null);

            if (powerPurchased && !userProfile.power) {
                SohService.recordPurchase("power");
                userProfile.noads = true;
                userProfile.filters = true;
                userProfile.power = true;
            }

            boolean adsPurchased = (inventory.getPurchase(ADFREE_ID) != null);

            if (adsPurchased && !userProfile.noads) {
                SohService.recordPurchase("ads");
                userProfile.noads = true;
            }

            boolean filtersPurchased = (inventory.getPurchase(FILTERS_ID) != null);

            if (filtersPurchased && !userProfile.filters) {
                SohService.recordPurchase("filters");
                userProfile.filters = true;
            }

            sohDataProvider.saveUserProfile(userProfile);
            sohDataProvider.close();
        }

    };

    /**
     * Setup completes asynchronously; the inventory query starts only from the setup callback and
     * only when setup succeeded.
     */
    public static void setupBilling(Context context) {
        SohBilling.context = context;

        String base64EncodedPublicKey;

        // public key used to verify purchase signatures
        base64EncodedPublicKey = ShowOfHands.getBillingKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(SohBilling.context, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("SohBilling", "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("SohBilling", "Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("SohBilling", "Setup successful. Querying inventory.");
                try {

                    // An exception while starting the query is logged and the profile is left
                    // unchanged.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (Exception e) {
                    Log.e("SohBilling", "unable to query inventory " + e.getMessage());
                }
            }
        });
    }

    /**
     * Logs at error level, then shows the same text in a dialog through alert.
     */
    static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds the dialog on the stored static context, so it depends on setupBilling having run
     * with a context that can show dialogs.
     */
    public static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Needs mHelper from setupBilling; the poll is stored before launching so the consume listener
     * can find it later.
     */
    public static void purchasePollPromotion(AppCompatActivity activity, JSONObject poll) {
        SohBilling.poll = poll;

        // A fresh random string goes with each purchase as its developer payload.
        String payload = random();
        String sku = PROMOTE_ID;
        Log.d(TAG, "Launching purchase flow for poll promotion");

        mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    public static String random() {
        SecureRandom rnd = new SecureRandom();
        int len = 20;

        StringBuilder sb = new StringBuilder(len);
        // printable ASCII characters from ' ' to DEL
        for (int i = 0; i < len; i++)
            sb.append((char) (' ' + rnd.nextInt(96)));
        return sb.toString();
    }
}
