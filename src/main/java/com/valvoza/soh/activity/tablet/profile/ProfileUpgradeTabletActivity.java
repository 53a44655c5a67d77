/*
 * Shows an upgrade list and keeps local profile flags in step with in-app billing through
 * IabHelper. onCreate fills a one-row adapter and starts billing setup, and only a successful
 * setup triggers the inventory query. The inventory callback maps each owned SKU onto the
 * profile's noads, filters and power flags, reports newly set ones to SohService, saves the
 * profile and refreshes the list. The purchase methods launch a flow with a random payload. Its
 * result returns through onActivityResult, which must hand it to the helper, and ends in
 * mPurchaseFinishedListener, which sets the same flags. Owning power sets all three.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.profile.ProfileUpgradeAdapter;
import com.valvoza.soh.helper.billing.IabHelper;
import com.valvoza.soh.helper.billing.IabResult;
import com.valvoza.soh.helper.billing.Inventory;
import com.valvoza.soh.helper.billing.Purchase;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProfileUpgradeTabletActivity extends ListActivity{
	
	// Debug tag, for logging
    static String TAG = "ProfileUpgradeTabletActivity";

    /**
     * SKU strings used both to launch purchase flows and to look up owned items in the inventory.
     */
    static String POWER_ID = "com.valvoza.soh.power";
    static String ADFREE_ID = "com.valvoza.soh.noads";
    static String FILTERS_ID = "com.valvoza.soh.filters";
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Notified after every profile change so the rows redraw from the saved flags.
     */
    public ProfileUpgradeAdapter adapter;

	/**
	 * Created in onCreate; the purchase methods and onActivityResult dereference it, so they rely
	 * on onCreate having run.
	 */
	IabHelper mHelper;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("ProfileUpgradeActivity", "Query inventory finished.");

            // On failure the profile is left untouched and nothing is reported.
            if (result.isFailure()) {
                Log.d("ProfileUpgradeActivity", "Failed to query inventory: " + result);
                return;
            }

            Log.d("ProfileUpgradeActivity", "Query inventory was successful.");
    		// A provider is opened per callback and closed only after the profile is saved.
    		SohDataProvider sdp = new SohDataProvider(getBaseContext());
    		UserProfile up = sdp.getUserProfile();
            
            Purchase powerPlan = inventory.getPurchase(POWER_ID);
            boolean savePlan = powerPlan != null;            
            // Reports only when the local flag is still false, so a repeated query of the same
            // inventory reports nothing new.
            if(savePlan && !up.power) {
            	SohService.recordPurchase("power");
            	up.noads = true;
            	up.filters = true;
            	up.power = true;
            }

            Purchase adFree = inventory.getPurchase(ADFREE_ID);
            savePlan = adFree != null;            
            // Order matters. If power was owned and applied just above, noads is already true, so
            // "ads" is not reported even when the ad-free SKU is also owned.
            if(savePlan && !up.noads) {
            	SohService.recordPurchase("ads");
            	up.noads = true;
            }
            
            Purchase filters = inventory.getPurchase(FILTERS_ID);
            savePlan = filters != null;            
            if(savePlan && !up.filters) {
            	SohService.recordPurchase("filters");
            	up.filters = true;
            }

            // The profile is saved even when no flag changed.
            sdp.saveUserProfile(up);
            sdp.close();
            adapter.notifyDataSetChanged();
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // complain shows an alert, and no flag changes on a failed purchase.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            else {
        		SohDataProvider sdp = new SohDataProvider(getBaseContext());
        		UserProfile up = sdp.getUserProfile();
                Log.d(TAG, "Purchase successful.");

                // Each successful purchase is reported without checking the current flag, unlike
                // the inventory path. A power SKU also turns on noads and filters.
                if (purchase.getSku().equals(ADFREE_ID)) {
                    SohService.recordPurchase("ads");
                    up.noads = true;
                }
                if (purchase.getSku().equals(FILTERS_ID)) {
                    SohService.recordPurchase("filters");
                    up.filters = true;
                }
                if (purchase.getSku().equals(POWER_ID)) {
                    SohService.recordPurchase("power");
                    up.noads = true;
                    up.filters = true;
                    up.power = true;
                }
                
                sdp.saveUserProfile(up);
                sdp.close();
            	adapter.notifyDataSetChanged();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_upgrade);
        
        List<String> upgraderows = new ArrayList<String>();
        // The list holds a single "power" row; the adapter decides how it is drawn.
        upgraderows.add("power");
        
        // Set up the objects for the list
        getListView().setDivider(getResources().getDrawable(android.R.color.black));
        getListView().setBackgroundColor(Color.BLACK);
        adapter = new ProfileUpgradeAdapter(this, upgraderows);
        setListAdapter(adapter);
        
        // In app billing init
        mHelper = new IabHelper(this, ShowOfHands.getBillingKey());
        mHelper.enableDebugLogging(true);
        // Setup finishes asynchronously, and the listener is the only place where inventory can
        // safely be queried.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result)
           {
              Log.d("ProfileUpgradeActivity", "Setup finished.");

              if (!result.isSuccess())
              {
                 // Oh noes, there was a problem.
                 Log.d("ProfileUpgradeActivity", "Problem setting up in-app billing: " + result);
                 return;
              }

              // IAB is fully set up. Now, let's get an inventory of stuff we own.
              Log.d("ProfileUpgradeActivity", "Setup successful. Querying inventory.");
              // Queried only after a successful setup; the result arrives in
              // mGotInventoryListener.
              mHelper.queryInventoryAsync(mGotInventoryListener);
           }
        });

    }

    @Override
    public void onResume() {
      super.onResume();
      // Refreshes on every resume so the rows reflect flags saved while away.
      adapter.notifyDataSetChanged();
    }

    // The billing helper finishes a purchase flow from its activity result.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns true when it consumed the result of its own purchase flow; otherwise
        // the default handling runs.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    // User clicked the "Power" button
    public void purchasePowerSubscription() {
        // The payload is generated before the support check, so it is discarded when subscriptions
        // are unavailable.
        String payload = random();

        // Check if subscription functionality is available.
        if (!mHelper.subscriptionsSupported()) {
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }

        Log.d(TAG, "Launching purchase flow for power subscription.");
        // Passes the "subs" item type; the ad-free and filters flows use the overload without an
        // item type.
        mHelper.launchPurchaseFlow(this, POWER_ID, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    public void purchaseAdFree() {
        String payload = random();

        Log.d(TAG, "Launching purchase flow for ad free.");

        mHelper.launchPurchaseFlow(this, ADFREE_ID, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
 
    public void purchaseFilters() {
        String payload = random();

        Log.d(TAG, "Launching purchase flow for filters.");

        mHelper.launchPurchaseFlow(this, FILTERS_ID, RC_REQUEST, mPurchaseFinishedListener, payload);
    }
    
    void complain(String message) {
        // Logs at error level, then shows the same text to the user prefixed with "Error: ".
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A null listener means the neutral button just dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    // Builds a 20 character developer payload of printable characters
    public static String random() {
        // Each character is nextInt(96) + 32, so codes run from 32 to 127. For example, a draw of
        // 33 gives code 65, which is 'A'. Twenty draws give a 20-character string.
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = 20;
        char tempChar;
        for (int i = 0; i < randomLength; i++){
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }
    
}
