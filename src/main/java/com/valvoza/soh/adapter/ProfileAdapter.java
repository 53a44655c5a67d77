/*
 * Renders the profile screen from a list of string keys. The key "summary" becomes a header row
 * with the large avatar, and every other key becomes a one-label row. The label is filled from the
 * UserProfile, which is read fresh from SohDataProvider on each getView. Tapping the header avatar
 * on a device with a camera opens a dialog to take a picture or pick one from the gallery. The
 * dialog checks permissions first and relies on the hosting Activity being a ProfileActivity.
 */
package com.valvoza.soh.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.ProfileActivity;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import java.util.List;

public class ProfileAdapter extends ArrayAdapter<String> {
	private final Activity context;
	public static ImageLoader imageLoader;

	public ProfileAdapter(Activity context, List<String> profileDescriptions) {
		super(context, R.layout.row_profile_data, 
				profileDescriptions);
				
		this.context = context;
	}
	
	/**
	 * Appends the keys after any already present, then notifies the list.
	 */
	public void setListItems(List<String> profileData) {
		for (int i = 0 ; i < profileData.size(); i++) {
			this.add(profileData.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getItemViewType(int pos) {
		String key = this.getItem(pos); 
		if ("summary".equals(key)) {
			return 1;
		}

		return 0;
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Each bind opens and closes the data provider, so a row always shows the stored profile
		// as of that bind.
		SohDataProvider dp = new SohDataProvider(context);
		UserProfile up = dp.getUserProfile();
		dp.close();
		
		try {
			String key = this.getItem(position);
			if ("summary".equals(key)) {
				// Header and data rows use different layouts, so a recycled view is reused only
				// when its root id matches the one needed.
				if (convertView == null || convertView.getId() != R.id.profileheaderlayout) {
					convertView = inflater.inflate(R.layout.row_profile_header, null);
				}
			} else {
				if (convertView == null || convertView.getId() != R.id.profile_row_layout) {
					convertView = inflater.inflate(R.layout.row_profile_data, null);
				}
			}
			
			if ("summary".equals(key)) {
				makeHeaderRow(convertView,up);
				return convertView;
			}
			
			
			Display display = context.getWindowManager().getDefaultDisplay();
			TextView label1 = (TextView) convertView.findViewById(R.id.profileRowLabel);
			
			// The raw key is the default label, so a key with no matching block below is shown
			// as-is.
			label1.setText(key);
			// Reset to black on every bind because a recycled row may still be gray from a
			// placeholder.
			label1.setTextColor(Color.BLACK);

			if ("upgrades".equals(key)) {
				label1.setText("Upgrades");
			}
			
			if ("screen_name".equals(key)) {
				label1.setText(up.screenName);
			}
			
			// Pattern used by most fields below: show the stored value, and if it is null or empty
			// show a gray placeholder instead. For example, zipCode "" shows "Zip Code" in gray.
			if ("zip_code".equals(key)) {
				label1.setText(up.zipCode);
				if (up.zipCode == null || up.zipCode.length() < 1) {
					label1.setText("Zip Code");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("location".equals(key)) {
				label1.setText(up.userLocation);
				if (up.userLocation == null || up.userLocation.length() < 1) {
					label1.setText("Location");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("abouturl".equals(key)) {
				label1.setText(up.aboutUrl);
				if (up.aboutUrl == null || up.aboutUrl.length() < 1) {
					label1.setText("About URL");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("gender".equals(key)) {
				label1.setText(up.gender);
				if (up.gender == null || up.gender.length() < 1) {
					label1.setText("Gender");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("party".equals(key)) {
				label1.setText(up.party);
				if (up.party == null || up.party.length() < 1) {
					label1.setText("Party");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("household_status".equals(key)) {
				label1.setText(up.householdStatus);
				if (up.householdStatus == null || up.householdStatus.length() < 1) {
					label1.setText("Household Status");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("income".equals(key)) {
				label1.setText(up.income);
				if (up.income == null || up.income.length() < 1) {
					label1.setText("Income");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			
			if ("yob".equals(key)) {
				label1.setText(up.yearOfBirth);
				if (up.yearOfBirth == null || up.yearOfBirth.length() < 1) {
					label1.setText("Year of Birth");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("race".equals(key)) {
				label1.setText(up.race);
				if (up.race == null || up.race.length() < 1) {
					label1.setText("Race");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("religion".equals(key)) {
				label1.setText(up.religion);
				if (up.religion == null || up.religion.length() < 1) {
					label1.setText("Religon");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("education_level".equals(key)) {
				label1.setText(up.educationLevel);
				if (up.educationLevel == null || up.educationLevel.length() < 1) {
					label1.setText("Education");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("email".equals(key)) {
				label1.setText(up.email);
				if (up.email == null || up.email.length() < 1) {
					label1.setText("Email");
					label1.setTextColor(Color.GRAY);
				}
			}
			
			if ("commenting".equals(key)) {
				// Booleans are rendered as YES or NO after a fixed prefix, for example
				// "Commenting: NO".
				label1.setText("Commenting: "+(up.commenting ? "YES" : "NO"));
			}
			
			if ("stats_visible".equals(key)) {
				label1.setText("Public Profile: "+(up.statsVisible ? "YES" : "NO"));
			}
			
			if ("colleges".equals(key)) {
				label1.setText("Colleges");
			}

			if ("notifications".equals(key)) {
				label1.setText("Notifications");
			}
			
			if ("categories".equals(key)) {
				label1.setText("Poll Categories");
			}
			

			return convertView;
		} catch (Exception e) {e.printStackTrace();}
		
		// Reached only when binding threw; the exception is printed and an empty View is returned.
		return new View(context);
	}
	
	
	/**
	 * The avatar is loaded through Glide only when the URL is longer than 2 characters.
	 */
	void makeHeaderRow(View convertView,UserProfile up) {
		final ImageView iv = (ImageView)convertView.findViewById(R.id.large_avatar_image);
		
		if (up.avatarLargeUrl != null && up.avatarLargeUrl.length() > 2) {
			Glide.with(context).load(up.avatarLargeUrl).into(iv);
		}
		
		iv.setClickable(true);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a camera feature the tap does nothing, so the gallery option is also
				// reached only on camera devices.
				if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				    // Device has a camera. Use it ...
				    showAddPhotoPopup();
				}


			}
		});
		
		
	}
	
	
	private void showAddPhotoPopup() {
		// Item indexes are 0 for the camera and 1 for the gallery, matching the switch below.
		CharSequence[] items={"Take a Picture", "Select from Gallery"};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Set Avatar");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int item) {
				
			switch (item) {
			case 0:
				// When the permission is missing, it is requested with ProfileActivity's request
				// code and the choice stops there; the photo flow starts only if permission was
				// already granted.
				if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					context.requestPermissions(new String[]{Manifest.permission.CAMERA}, ProfileActivity.MY_CAMERA_REQUEST_CODE);
					return;
				}
				((ProfileActivity) context).setupPhotoIntent();
				break;
			case 1:
				
				if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					context.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ProfileActivity.MY_GALLERY_REQUEST_CODE);
					return;
				}
				// Opens a picker over external images; the result returns to the Activity's
				// onActivityResult with request code 1.
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				context.startActivityForResult(intent, 1);
				break;
				
			}
		  }
		});
		

		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
}
