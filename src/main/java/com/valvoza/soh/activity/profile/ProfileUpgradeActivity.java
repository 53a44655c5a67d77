/*
 * Shows the in-app upgrade list and keeps the stored profile's upgrade flags in step with store
 * purchases. onCreate picks a layout from the "isroot" extra, fills the list with one "power" row,
 * and starts the billing helper, whose setup callback queries the inventory. Both the inventory
 * listener and the purchase listener set noads, filters and power on the UserProfile, report new
 * purchases through SohService, and refresh the adapter. The purchase methods start a billing flow
 * whose result comes back through onActivityResult, which hands it to the helper.
 */
package com.valvoza.soh.activity.profile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.profile.ProfileUpgradeAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.billing.IabHelper;
import com.valvoza.soh.helper.billing.IabResult;
import com.valvoza.soh.helper.billing.Inventory;
import com.valvoza.soh.helper.billing.Purchase;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProfileUpgradeActivity extends ListActivity {
	 
        
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		Bundle extras = getIntent().getExtras();
		boolean isRoot = false;
		// With no extras, getExtras returns null and the call throws; the catch leaves isRoot
		// false, so the plain layout is used.
		try {
			isRoot = extras.getBoolean("isroot");
		} catch (Exception e) {
		}

		// The root variant adds the left navigation and uses the other title style.
		if(isRoot) {	
			setContentView(R.layout.profile_upgrade_with_nav);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_b_title);
			NavigationHelper.setupLeftNav(this, "UPGRADES"); 
		} else {
			setContentView(R.layout.profile_upgrade);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);		
		}
		
	    // Set Titles
		TextView toptitle_title = (TextView) findViewById(R.id.page_title);
    toptitle_title.setText("UPGRADES");
    
    ImageView cpbutton = (ImageView) findViewById(R.id.right_button);
		cpbutton.setVisibility(View.INVISIBLE);
    
    List<String> upgraderows = new ArrayList<String>();
    
    // A single row keyed "power"; the adapter decides how it is drawn.
    upgraderows.add("power");
    
		getListView().setDivider(getResources().getDrawable(android.R.color.black));
		getListView().setBackgroundColor(Color.BLACK);
    
		adapter = new ProfileUpgradeAdapter(this, upgraderows);
		setListAdapter(adapter);
  
		// The adapter is assigned above because the inventory and purchase callbacks refresh it
		// once setup completes.
		mHelper = new IabHelper(this, ShowOfHands.getBillingKey());
		
		// enable debug logging
		mHelper.enableDebugLogging(true);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (result.isSuccess()) {
					Log.d(TAG, "Setup successful. Querying inventory.");
					// The inventory is queried only after setup succeeds; on failure nothing is
					// synced and the stored flags stay as they were.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} else {
					Log.d(TAG, "Problem setting up in-app billing: " + result);					
				}
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        adapter.notifyDataSetChanged();
    }

	// The billing helper finishes a purchase flow from its activity result.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns false for requests it did not start, and those go to the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public ProfileUpgradeAdapter adapter;
	
	IabHelper mHelper;
    
	/**
	 * Request code passed to every purchase flow; handleActivityResult uses it to recognise
	 * results from the helper's own flows.
	 */
	static final int RC_REQUEST = 10001;
	
	/**
	 * Store item ids, used for inventory lookups and compared against Purchase.getSku().
	 */
	static String ADFREE_ID = "com.valvoza.soh.noads";
	static String FILTERS_ID = "com.valvoza.soh.filters";
	static String POWER_ID = "com.valvoza.soh.power";
	
	static String TAG="ProfileUpgradeActivity";

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	   // Runs after the inventory query; on success it reconciles the items owned in the store
	   // with the stored profile.
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	      Log.d(TAG, "Query inventory finished.");
	      if (result.isFailure()) {
	         Log.d(TAG, "Failed to query inventory: " + result);
	      } else {
		   Log.d(TAG, "Query inventory was successful.");
		   
		   // fetch profile.
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			UserProfile up = sdp.getUserProfile();
					    	
	    	// verify power	    	
	    	Purchase powerPurch = inventory.getPurchase(POWER_ID);
	    	// Power is checked first and also sets noads and filters, so when power is newly
	    	// recorded the later checks find those flags already true and do not report ads or
	    	// filters again.
	    	boolean iHavePower = (powerPurch != null );
		 		
		 		// Only items owned in the store but not yet flagged locally are reported, so
		 		// reopening the screen does not report the same purchase twice.
		 		if(iHavePower && !up.power) {	    		
		 			SohService.recordPurchase("power");
		 			up.noads = true;
		 			up.filters = true;
		 			up.power = true;
		 		}

	    	// verify no ads
	    	Purchase adFreePurchase = inventory.getPurchase(ADFREE_ID);
		 		boolean iHaveAdFree = (adFreePurchase != null );
		 		
		 		if(iHaveAdFree && !up.noads) {	    		
		 			SohService.recordPurchase("ads");
		 			up.noads = true;
		 		}		 		
		 		
		 	// check filters	 		
		 		Purchase filtersPurchase = inventory.getPurchase(FILTERS_ID);
		 		final boolean iHaveFilters = (filtersPurchase != null);
		 		
		 		if(iHaveFilters && !up.filters) {	    		
		 			SohService.recordPurchase("filters");
		 			up.filters = true;
		 		}
		 		
		 		
		 		// The profile is saved once, after all three checks, and then the list is
		 		// refreshed.
		 		sdp.saveUserProfile(up);
		 		sdp.close();
		 		
		 	adapter.notifyDataSetChanged();
      }
	}};
   
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	   public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	   {
	      Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	      // A failed or cancelled purchase only shows an error alert and leaves the profile
	      // untouched.
	      if (result.isFailure()) {
	         complain("Error purchasing: " + result);
	      } else {
	    	  
		 		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		 		UserProfile up = sdp.getUserProfile();
	    	  
		 		Log.d(TAG, "Purchase successful.");
		 		// The three sku checks are independent; a power purchase grants all three flags at
		 		// once.
		 		if(purchase.getSku().equals(ADFREE_ID)) {
		 			SohService.recordPurchase("ads");
		 			up.noads = true;
		 		}
		 		if(purchase.getSku().equals(FILTERS_ID)) {		
		 			SohService.recordPurchase("filters");
		 			up.filters = true;
		 		}
		 		if(purchase.getSku().equals(POWER_ID)) {		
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
	
   public void purchasePowerSubscription() {        	      
     // Power is a subscription, so the flow starts only when billing supports subscriptions, and
     // it passes the "subs" item type.
     if (!mHelper.subscriptionsSupported()) {
	  	 complain("Subscriptions not supported on your device yet. Sorry!");
	     return;
	  }
      
     // A fresh random payload is attached to each purchase.
     String payload = random();
     Log.d(TAG, "Launching purchase flow for power subscription.");
     mHelper.launchPurchaseFlow(this, POWER_ID, "subs", RC_REQUEST, mPurchaseFinishedListener, payload);
   }
    
   public void purchaseAdFree() {        	      
      String payload = random();
      Log.d(TAG, "Launching purchase flow for ad free.");
      // This overload omits the item type, unlike the subscription flow above.
      mHelper.launchPurchaseFlow(this, ADFREE_ID, RC_REQUEST, mPurchaseFinishedListener, payload);
   }
    
   public void purchaseFilters() {    	
      String payload = random();
      Log.d(TAG, "Launching purchase flow for filters.");
      try {
    	  // Any exception while starting the flow is swallowed, so a failed start shows the user
    	  // nothing.
    	  mHelper.launchPurchaseFlow(this, FILTERS_ID, RC_REQUEST, mPurchaseFinishedListener, payload);
      } catch (Exception e) {
      }
   }

   void complain(String message) {
      Log.e(TAG, "**** TrivialDrive Error: " + message);
      // Logs the message and also shows it to the user in a dialog.
      alert("Error: " + message);
   }

   void alert(String message) {
      AlertDialog.Builder bld = new AlertDialog.Builder(this);
      bld.setMessage(message);
      // A null listener means OK only dismisses the dialog.
      bld.setNeutralButton("OK", null);
      Log.d(TAG, "Showing alert dialog: " + message);
      bld.create().show();
   }
   
   // 20 random printable characters, used as the purchase developer payload
   public static String random() {
	    Random generator = new Random();
	    StringBuilder randomStringBuilder = new StringBuilder();
	    char tempChar;
	    for (int i = 0; i < 20; i++){
	        // nextInt(96) returns 0 to 95, so each char code falls between 32 and 127; a draw of
	        // 33 gives code 65, which is 'A'.
	        tempChar = (char) (generator.nextInt(96) + 32);
	        randomStringBuilder.append(tempChar);
	    }
	    return randomStringBuilder.toString();
	}
}
