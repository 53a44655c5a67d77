/*
 * Shows a ranked list of user profiles, one row per JSON object, with avatar, screen name, state
 * and a follow toggle. getView binds each row from the profile_* fields and wires the toggle,
 * avatar and name. The toggle calls followProfile or unfollowProfile, which send the change to
 * SohService in the background and switch the button to the opposite action. Tapping the avatar or
 * the name opens ProfileDetailActivity for that screen name.
 */
package com.valvoza.soh.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.service.SohService;

import java.util.List;

import org.json.JSONObject;

public class ProfileAgreeListAdapter extends ArrayAdapter<JSONObject> {
	private final Activity context;

	public ProfileAgreeListAdapter(Activity context, List<JSONObject> itemsJson) {
		super(context, R.layout.row_profile_agree, itemsJson);
		this.context = context;
	}

	/**
	 * Appends after existing rows and notifies the list.
	 */
	public void setListItems(List<JSONObject> itemsJson) {
		for (int i = 0 ; i < itemsJson.size(); i++) {
			this.add(itemsJson.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		
		try {
			// A recycled view is reused only if its root id is this row layout; otherwise it is
			// inflated fresh.
			if (convertView == null || convertView.getId() != R.id.profile_agree_row) {
				convertView = inflater.inflate(R.layout.row_profile_agree, null);
			}
			
			JSONObject rowData = this.getItem(position);
			
			TextView positionText = (TextView)convertView.findViewById(R.id.position_text);
			LinearLayout profileRowLayout = (LinearLayout)convertView.findViewById(R.id.profile_row_layout);
			ImageView subscribeImage = (ImageView)convertView.findViewById(R.id.subscribe_image);
			LinearLayout profileLayout = (LinearLayout)convertView.findViewById(R.id.profile_layout);
			final ImageView avatarImage = (ImageView)convertView.findViewById(R.id.avatarImage);
			TextView someoneLabel = (TextView)convertView.findViewById(R.id.someone_label);
			TextView screenNameText = (TextView)convertView.findViewById(R.id.screen_name);
			TextView locationText = (TextView)convertView.findViewById(R.id.profile_location);
			final Button followOrUnfollowToggleButton = (Button)convertView.findViewById(R.id.follow_or_unfollow);
			
			// Captured as final so the click listeners created below send the name of this bind's
			// row.
			final String screenName = rowData.optString("profile_screen_name");

			// Any nonzero value means already following; a missing field reads as 0 and shows
			// FOLLOW.
			if (rowData.optInt("profile_following") != 0) {
				followOrUnfollowToggleButton.setText("UNFOLLOW");
				followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_red);
				followOrUnfollowToggleButton.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	unfollowProfile(screenName,followOrUnfollowToggleButton);
				    }
				});
			} else {
				followOrUnfollowToggleButton.setText("FOLLOW");
				followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_blue);
				followOrUnfollowToggleButton.setOnClickListener(new Button.OnClickListener() {
				    public void onClick(View v) {
				    	followProfile(screenName,followOrUnfollowToggleButton);
				    }
				});
			}
			
			avatarImage.setClickable(true);
			avatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoProfile(screenName);
				}
			});
			
			screenNameText.setClickable(true);
			screenNameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoProfile(screenName);
				}
			});
			
			
			// Visibility is set on every bind so a recycled row never keeps another row's state.
			subscribeImage.setVisibility(View.INVISIBLE);
			// Rank is 1-based: position 0 shows "1".
			positionText.setText(String.valueOf(position+1));
			profileRowLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.VISIBLE);
			someoneLabel.setVisibility(View.INVISIBLE);
			
			
			String avatarUrl = rowData.optString("profile_avatar", "");
			// A missing avatar defaults to "", and any URL of 5 characters or fewer is treated as
			// none, so the row shows the default image tagged "default".
			if (avatarUrl == null || avatarUrl.length() <= 5) {
				avatarImage.setVisibility(View.VISIBLE);
				avatarImage.setTag("default");
				// Cancels a load a recycled row may still have pending for another profile.
				Glide.with(context).clear(avatarImage);
				avatarImage.setImageResource(R.drawable.default_avatar);
			} else {
				// The old image is cleared before Glide loads the URL, so a recycled row does not
				// briefly show the previous profile's avatar.
				avatarImage.setImageResource(0);
				avatarImage.setTag(avatarUrl);
				Glide.with(context).load(avatarUrl).into(avatarImage);
				
			}
			screenNameText.setText(rowData.optString("profile_screen_name"));
			locationText.setText(rowData.optString("profile_state"));
			
			return convertView;
			
		} catch (Exception e) {e.printStackTrace();}
		
		return new View(context);
	}
	
	/**
	 * The button flips to UNFOLLOW right after starting followUser in the background, without
	 * waiting on any result.
	 * rowData is not updated, so a later rebind shows the state from profile_following again.
	 */
	public void followProfile(final String screenName,final Button followOrUnfollowToggleButton) {
		Toast.makeText(getContext(), 
				"Following "+screenName
				+"\nYou'll see polls from this user in your poll list.", 
				Toast.LENGTH_SHORT).show();
		
		// Runs on AsyncTask's shared serial executor, so a follow followed by an unfollow reaches
		// SohService in that order.
		AsyncTask.execute(new Runnable() { public void run() { SohService.followUser(screenName); } });
		Log.i("People","follow!"+screenName);
		followOrUnfollowToggleButton.setText("UNFOLLOW");
		followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_red);
		followOrUnfollowToggleButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	unfollowProfile(screenName,followOrUnfollowToggleButton);
		    }
		});
	}
	
	/**
	 * Mirrors followProfile in the other direction: a toast, a background unfollowUser call, then
	 * the button switches to FOLLOW in blue with a listener that follows again.
	 */
	public void unfollowProfile(final String screenName,final Button followOrUnfollowToggleButton) {
		Toast.makeText(getContext(), 
				"Not Following "+screenName
				+"\nYou'll no longer see polls from this user in your poll list.", 
				Toast.LENGTH_SHORT).show();
		AsyncTask.execute(new Runnable() { public void run() { SohService.unfollowUser(screenName); } });

		Log.i("People","un follow!"+screenName);
		followOrUnfollowToggleButton.setText("FOLLOW");
		followOrUnfollowToggleButton.setBackgroundResource(R.drawable.vote_button_blue);
		followOrUnfollowToggleButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	followProfile(screenName,followOrUnfollowToggleButton);
		    }
		});
	}
	
	/**
	 * Opens the detail screen, passing the name as the "screen_name" extra.
	 */
	public void gotoProfile(String screenName) {
		Intent pdIntent = new Intent(context,ProfileDetailActivity.class);
		pdIntent.putExtra( "screen_name", screenName);
		context.startActivity(pdIntent);
	}
	
}
