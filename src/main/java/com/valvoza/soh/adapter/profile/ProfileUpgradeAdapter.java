/*
 * Renders a list of upgrade keys ("ads", "filters", "power") as purchase rows, each showing a
 * price and buy button or an already-owned label depending on the stored user profile. getView
 * reads the profile from SohDataProvider and fills the row whose key matches. It wires the buy
 * button to a purchase method on the hosting activity, which is cast to
 * ProfileUpgradeTabletActivity or else ProfileUpgradeActivity. Row backgrounds alternate by
 * position.
 */
package com.valvoza.soh.adapter.profile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.ProfileUpgradeActivity;
import com.valvoza.soh.activity.tablet.profile.ProfileUpgradeTabletActivity;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import java.util.List;

public class ProfileUpgradeAdapter extends ArrayAdapter<String> {
	private final Activity context;
	public static ImageLoader imageLoader;
	
	/**
	 * The activity is kept because click handlers later cast it to one of the two upgrade
	 * activities to start a purchase.
	 */
	public ProfileUpgradeAdapter(Activity context, List<String> list) {
		super(context,  R.layout.upgrade_row, list);
		this.context = context;
	}
	
	/**
	 * Appends to what the adapter already holds rather than replacing it, so passing the same list
	 * twice shows each key twice.
	 */
	public void setListItems(List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			add(list.get(i));
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Every row uses the same layout, so any recycled view can be offered back to getView.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 
	    LayoutInflater inflater = context.getLayoutInflater();
		
	    // The profile is loaded on every row bind and the provider closed at once, so owned states
	    // follow the latest stored flags.
	    SohDataProvider sdp = new SohDataProvider(context);
		UserProfile up = sdp.getUserProfile();
		sdp.close();
	    
		try {
	  
			
			View rowView = convertView;
			// A recycled view is reused only when its root carries the row layout's id; anything
			// else is replaced by a fresh inflation.
			if(rowView == null || rowView.getId() != R.id.upgrade_row_layout) {
				rowView = inflater.inflate(R.layout.upgrade_row, null);
			}
			
			String rowName = getItem(position);
			
			TextView upgradeTitle = (TextView) rowView.findViewById(R.id.upgradeTitle);
			TextView upgradePrice = (TextView) rowView.findViewById(R.id.upgradePrice);
			TextView upgradeDesc = (TextView) rowView.findViewById(R.id.upgradeDescription);
			
			TextView purchaseLabel = (TextView) rowView.findViewById(R.id.purchaseLabel);
			TextView alreadyHave = (TextView) rowView.findViewById(R.id.alreadyHaveLabel);
			ImageView upgradeButton = (ImageView) rowView.findViewById(R.id.upgradeButton);
			
			
			if ("ads".equals(rowName)) {
				upgradeTitle.setText("TURN ADS OFF");
				upgradeDesc.setText("Across all mobile devices that you use to access Show of Hands.");
				// Owned upgrades hide the price and purchase label, show the already-have label
				// and make the button unclickable with the owned image.
				if (up.noads) {
					upgradePrice.setVisibility(View.INVISIBLE);
					purchaseLabel.setVisibility(View.INVISIBLE);
					alreadyHave.setVisibility(View.VISIBLE);
					upgradeButton.setClickable(false);
					upgradeButton.setImageResource(R.drawable.blackhave_button);
					
				} else {
					// Not owned: the price is set and shown and the button is made clickable with
					// the buy image before its handler is attached.
					upgradePrice.setText("$1.99");
					upgradePrice.setVisibility(View.VISIBLE);
					purchaseLabel.setVisibility(View.VISIBLE);
					alreadyHave.setVisibility(View.INVISIBLE);
					upgradeButton.setClickable(true);
					upgradeButton.setImageResource(R.drawable.bluebuy_button);
					// A click goes to the adapter's activity, the phone or the tablet upgrade screen.
					upgradeButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View arg0) {
			                if (context instanceof ProfileUpgradeTabletActivity) ((ProfileUpgradeTabletActivity) context).purchaseAdFree(); else ((ProfileUpgradeActivity) context).purchaseAdFree();
			            }
			        });
				}
			}
			
			if ("filters".equals(rowName)) {
				upgradeTitle.setText("BONUS FILTERS");
				upgradeDesc.setText("See race, religion, education level, household status, and device type on all polls with 200 or more votes.");
				if (up.filters) {
					upgradePrice.setVisibility(View.INVISIBLE);
					purchaseLabel.setVisibility(View.INVISIBLE);
					alreadyHave.setVisibility(View.VISIBLE);
					upgradeButton.setClickable(false);
					upgradeButton.setImageResource(R.drawable.blackhave_button);
				} else {
					upgradePrice.setText("$1.99");
					upgradePrice.setVisibility(View.VISIBLE);
					purchaseLabel.setVisibility(View.VISIBLE);
					alreadyHave.setVisibility(View.INVISIBLE);
					upgradeButton.setClickable(true);
					upgradeButton.setImageResource(R.drawable.bluebuy_button);
					upgradeButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View arg0) {
			                if (context instanceof ProfileUpgradeTabletActivity) ((ProfileUpgradeTabletActivity) context).purchaseFilters(); else ((ProfileUpgradeActivity) context).purchaseFilters();
			            }
			        });
				}
			}
			
			
			if ("power".equals(rowName)) {
				upgradeTitle.setText("12 MONTHS OF SOH \"POWER\" PLAN");
				upgradeDesc.setText("The Power subscription includes an increased vote limit on all of your polls and no ads");
				// Any of the power, pro or enterprise flags counts as owning this plan, so a
				// higher plan also hides the power offer.
				if (up.power || up.pro || up.enterprise) {
					upgradePrice.setVisibility(View.INVISIBLE);
					purchaseLabel.setVisibility(View.INVISIBLE);
					alreadyHave.setVisibility(View.VISIBLE);
					upgradeButton.setClickable(false);
					upgradeButton.setImageResource(R.drawable.blackhave_button);
				} else {
					upgradePrice.setText("$25.00");
					upgradePrice.setVisibility(View.VISIBLE);
					purchaseLabel.setVisibility(View.VISIBLE);
					alreadyHave.setVisibility(View.INVISIBLE);
					upgradeButton.setClickable(true);
					upgradeButton.setImageResource(R.drawable.bluebuy_button);
					upgradeButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View arg0) {
			                if (context instanceof ProfileUpgradeTabletActivity) ((ProfileUpgradeTabletActivity) context).purchasePowerSubscription(); else ((ProfileUpgradeActivity) context).purchasePowerSubscription();
			            }
			        });
				}
			}
			
			LinearLayout background = (LinearLayout) rowView.findViewById(R.id.upgrade_row_layout);
			
			// Even positions get the dark cell and odd ones the light cell, e.g. positions 0, 1, 2
			// give dark, light, dark.
			if (position % 2 == 0) {
				background.setBackgroundResource(R.drawable.upgrade_cell_dark);
			} else {
				background.setBackgroundResource(R.drawable.upgrade_cell_light);
			}
			
			return rowView;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
