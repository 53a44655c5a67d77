/*
 * Lists the user's profile fields as rows, opens the matching editor when a row is tapped, and
 * uploads a new avatar when a photo result comes back. onCreate fills the static profilerows with
 * row keys, using a shorter set for guest profiles, and hands that same list to ProfileAdapter, so
 * a tapped position maps straight back to a key. onResume redraws the rows each time an editor
 * returns. onActivityResult turns an image from a temp file (request code 0) or from a returned
 * URI (request code 1) into a bitmap turned by its EXIF orientation. Then, off the UI thread, it
 * uploads the bitmap through SohService, downloads the profile again and saves it locally before
 * redrawing the list.
 */
package com.valvoza.soh.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.EditBooleanProfileActivity;
import com.valvoza.soh.activity.profile.EditNotificationsProfileActivity;
import com.valvoza.soh.activity.profile.EditPickerProfileActivity;
import com.valvoza.soh.activity.profile.EditTextProfileActivity;
import com.valvoza.soh.activity.profile.ProfileUpgradeActivity;
import com.valvoza.soh.adapter.ProfileAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends ListActivity {
	private DialogInterface dialog;
	
	ProfileAdapter adapter;
	/**
	 * Static, so every instance shares it; each onCreate replaces it with a fresh list, and the
	 * click listener indexes it by list position.
	 */
	static List<String> profilerows;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		Bundle extras = getIntent().getExtras();
		boolean isRoot = false;
		// With no extras the bundle is null and getBoolean throws; the catch keeps isRoot false,
		// so only an intent that sets isroot to true gets the navigation layout.
		try {
			isRoot = extras.getBoolean("isroot");
		} catch (Exception err) {

		}

		// A root screen gets the layout with the left navigation and the view_style_b_title bar;
		// otherwise the plain layout and view_style_a_title are used. Both titles are applied
		// after the feature request made above.
		if (isRoot) {
			setContentView(R.layout.profile_with_nav);
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_b_title);
			NavigationHelper.setupLeftNav(this, "PROFILE");
		} else {
			setContentView(R.layout.profile);
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
		}

		TextView title = (TextView) this.findViewById(R.id.page_title);
		title.setText("EDIT PROFILE DETAILS");

		ImageView rightButton = (ImageView)this.findViewById(R.id.right_button);
		// INVISIBLE hides the title's right button while keeping its space in the title bar.
		rightButton.setVisibility(View.INVISIBLE);
		
		profilerows = new ArrayList<String>();
		// Guest profiles get 15 rows and other profiles get 19; the longer list adds summary,
		// screen_name, location and abouturl. The order of the adds is the row order, and so the
		// position-to-key mapping that the click handler relies on.
		if(ProfileHelper.isGuestProfile(this)) {
			profilerows.add("upgrades");
			
			profilerows.add("zip_code");
	
			profilerows.add("gender");
			profilerows.add("party");
			profilerows.add("household_status");
			profilerows.add("income");
			profilerows.add("yob");
			profilerows.add("race");
			profilerows.add("religion");
			profilerows.add("education_level");
			profilerows.add("email");			
			
			profilerows.add("commenting");
			profilerows.add("stats_visible");		
			profilerows.add("notifications");
			profilerows.add("categories");
		} else {
			// summary has no branch in the click handler below, so tapping it opens nothing.
			profilerows.add("summary");			
			profilerows.add("upgrades");
			profilerows.add("screen_name");			
			
			profilerows.add("zip_code");
			profilerows.add("location");
			profilerows.add("abouturl");
			
			profilerows.add("gender");
			profilerows.add("party");
			profilerows.add("household_status");
			profilerows.add("income");
			profilerows.add("yob");
			profilerows.add("race");
			profilerows.add("religion");
			profilerows.add("education_level");
			profilerows.add("email");			
			
			profilerows.add("commenting");
			profilerows.add("stats_visible");
			profilerows.add("notifications");
			profilerows.add("categories");
		}
		
		getListView().setDivider(this.getResources().getDrawable(android.R.color.black));
		getListView().setBackgroundColor(Color.BLACK);
		// The adapter receives the same list object as profilerows, so adapter rows and click
		// positions stay aligned.
		adapter = new ProfileAdapter(this, profilerows);     
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		// imageLoader is a static field on ProfileAdapter, so this assignment reaches every
		// adapter instance; it is made before the adapter is attached to the list.
		ProfileAdapter.imageLoader = imageLoader;
		setListAdapter(adapter);	
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position,
		            long id) {
		    	try
		    	{
		        // Each key opens its editor. An unknown key does nothing, and any exception while
		        // starting an editor is swallowed.
		        String rowName = profilerows.get(position);
		        
		        // The branches are separate ifs rather than else-ifs; because the keys are
		        // distinct, at most one matches. screen_name, zip_code, location, abouturl, yob
		        // and email open EditTextProfileActivity. gender, party, household_status, income,
		        // race, religion and education_level open EditPickerProfileActivity. commenting
		        // and stats_visible open EditBooleanProfileActivity. Each of these is told which
		        // field to edit through the "type" extra, while upgrades, notifications and
		        // categories open their own screens without it.
		        if("screen_name".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "screen_name");
		            Log.v("ProfileActivity", "starting screen name activity");
		        	startActivity(i);
		        }
		        
		        if("upgrades".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, ProfileUpgradeActivity.class);
		        	startActivity(i);
		        }
		        
		        if("zip_code".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "zip_code");
		        	startActivity(i);
		        }
		        
		        if("location".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "location");
		        	startActivity(i);
		        }
		        
		        if("abouturl".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "abouturl");
		        	startActivity(i);
		        }
		        
		        if("gender".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "gender");
		        	startActivity(i);
		        }
		        
		        if("party".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "party");
		        	startActivity(i);
		        }
		        
		        if("household_status".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "household_status");
		        	startActivity(i);
		        }
		        
		        if("income".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "income");
		        	startActivity(i);
		        }
		        
		        if("yob".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "yob");
		        	startActivity(i);
		        }
		        
		        if("race".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "race");
		        	startActivity(i);
		        }
		        
		        if("religion".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "religion");
		        	startActivity(i);
		        }
		        
		        if("education_level".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditPickerProfileActivity.class);
		            i.putExtra("type", "education_level");
		        	startActivity(i);
		        }
		        
		        if("email".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditTextProfileActivity.class);
		            i.putExtra("type", "email");
		        	startActivity(i);
		        }
		        
		        if("commenting".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditBooleanProfileActivity.class);
		            i.putExtra("type", "commenting");
		        	startActivity(i);
		        }
		        
		        if("stats_visible".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditBooleanProfileActivity.class);
		            i.putExtra("type", "stats_visible");
		        	startActivity(i);
		        }
 
		        if("notifications".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, EditNotificationsProfileActivity.class);
		        	startActivity(i);
		        }
		        
		        if("categories".equals(rowName)){
		        	Intent i = new Intent(ProfileActivity.this, com.valvoza.soh.activity.tablet.CategoriesTabletActivity.class);
		        	startActivity(i);
		        }		        
		    	} catch (Exception err) {
		    		
		    	}
		    }
		});
	}

	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";


	
	public void onResume(){
		super.onResume();
		// onResume also runs when an editor closes and this screen returns, so the rows are
		// redrawn then; on first launch it runs right after onCreate, once adapter exists.
		adapter.notifyDataSetChanged();
		
		NotificationHelper.checkPendingNotifications(this);
		GlobalState globalState = ((GlobalState)getApplication());
		globalState.trackScreen("Edit Profile View");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		Bitmap originalbitmap = null;
		Bitmap orig2 = null;
		Log.d("ProfileActivity", "activity result called with requestcode: " + requestCode);
		// Request code 0 reads the image from the file that getTempFile(Context) names; request
		// code 1 takes an image URI from data. Any other result code, and any other request code,
		// only reaches super.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				System.out.println("selecting image was ok");
				File file = getTempFile(this);
				try {
				
					

					if(bitmap != null){
						bitmap.recycle();
					}
					if(orig2 != null){
						originalbitmap.recycle();
					}

					// The EXIF orientation tag says how the stored pixels must be turned to stand
					// upright, and -1 is the fallback when the tag is missing. Only 90, 180 and
					// 270 set a rotation; any other value, including the mirrored orientations,
					// leaves the image as decoded.
					ExifInterface exif = new ExifInterface(Uri.fromFile(getTempFile(this)).getPath());
					int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					System.out.println("rotation is " + rotation);
					Matrix matrix = new Matrix();
					boolean shouldrotate = false;
					
					if(rotation == ExifInterface.ORIENTATION_ROTATE_90){
						Log.v("ProfileActivity","rotating 90" );
						shouldrotate = true;

						matrix.postRotate(90);
					} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180){
						Log.v("ProfileActivity", "rotating 180");
						shouldrotate = true;
						
						matrix.postRotate(180);
					} else if(rotation == ExifInterface.ORIENTATION_ROTATE_270){
						Log.v("ProfileActivity", "rotating 270");
						shouldrotate = true;

						matrix.postRotate(270);
					}
					// Only images that need turning are shrunk, through
					// SohService.getResizedBitmap with 400, before the rotation; an upright image
					// is uploaded at its decoded size.
					if(shouldrotate){
						originalbitmap = SohService.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(),
								Uri.fromFile(file)),400);
						
						// With a non-identity matrix, createBitmap returns a new bitmap, so the
						// resized source is no longer needed and is recycled to free its pixels.
						bitmap = Bitmap.createBitmap(originalbitmap, 0, 0, originalbitmap.getWidth(),
							originalbitmap.getHeight(), matrix, true); 
						originalbitmap.recycle();
					} else {
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
								Uri.fromFile(file));
					}
					} catch (Exception err) {
						// On any decode or EXIF failure the trace is printed, and the upload below
						// still runs.
						err.printStackTrace();
						
					}
				// The profile is downloaded again after the upload and saved locally, so the list
				// can show the new avatar. If decoding failed, bitmap is still null here. Both run
				// off the UI thread, and the list is redrawn once they are done.
				final Bitmap photo = bitmap;
				// The task captures photo, the final copy made above, because bitmap is reassigned
				// earlier and so cannot be captured by the anonymous class.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						SohService.updateAvatar(photo);
						// The Photo has been processed
						// we download the profile again
						JSONObject profile  = SohService.refreshProfile();
						// The fetched JSON is merged into the locally stored profile, which is
						// saved and the provider closed, all before onPostExecute redraws the
						// list.
						SohDataProvider sdp = new SohDataProvider(ProfileActivity.this.getBaseContext());
						UserProfile up = sdp.getUserProfile(); 
						up.loadDataFromServer(profile);

						sdp.saveUserProfile(up);
						sdp.close();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						adapter.notifyDataSetChanged();
					}
				}.execute();
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				Uri selectedImageUri = data.getData();
				Log.d("ProfileActivity", "image uri is " + selectedImageUri + " data " + data.getData() + " uri is  " + data.getData());
				// The URI is resolved to a file path because ExifInterface and
				// BitmapFactory.decodeFile in the task both take a path.
				String selectedImagePath = getPath(selectedImageUri);
				// The dialog is kept in a field so the task's onPostExecute can dismiss it once
				// the upload and profile save finish; the last argument makes it indeterminate.
				dialog = ProgressDialog.show(this, "", 
						"Processing photo... Please wait...", true);
				
				// Decoding, upload and profile refresh all run in ProcessGalleryPhotoTask off the
				// UI thread.
				new ProcessGalleryPhotoTask().execute(selectedImagePath);
				
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the content resolver for the MediaStore DATA column, which holds the file path, and
	 * reads it from the first row. When the query returns no cursor, the URI's own path is used
	 * instead, and a null URI gives null.
	 */
	public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
    
            if(cursor != null){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }else{
                path = uri.getPath();
            }
        }
		return path;
	}


	public File getTempFile(Context context) {
		// it will return <external storage>/<package name>/image.tmp
		final File path = new File(Environment.getExternalStorageDirectory(),
            context.getPackageName());
		// mkdir creates only this one directory, directly under the external storage root.
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "image.tmp");
	}

	/**
	 * Points at TEMP_PHOTO_FILE in the external storage root, through the no-argument getTempFile
	 * below, not at the image.tmp file that getTempFile(Context) returns.
	 */
	public Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private File getTempFile() {
		// Returns null when external storage is not mounted. Otherwise the file is created if
		// absent; a failed create is ignored and the File is returned anyway.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				f.createNewFile();
			} catch (IOException e) {

			}
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * Does for a path what request code 0 does inline, but entirely in the background: params[0]
	 * is the file path, the shrink size is 300 instead of 400, and the bitmap is recycled after
	 * the upload. It returns "OK" whether or not decoding succeeded.
	 */
	private class ProcessGalleryPhotoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Bitmap bitmap = null;
			Bitmap originalbitmap = null;
			Bitmap orig2 = null;
			Log.d("PollEntryActivity", "selecting camera image was ok "+params[0]);
			try {
				if(bitmap != null){
					bitmap.recycle();
				}
				if(orig2 != null){
					originalbitmap.recycle();
				}
				ExifInterface exif = new ExifInterface(params[0]);
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				System.out.println("rotation is " + rotation);
				Matrix matrix = new Matrix();
				boolean shouldrotate = false;
				
				if(rotation == ExifInterface.ORIENTATION_ROTATE_90){
					Log.v("ProfileActivity","rotating 90" );
					shouldrotate = true;

					matrix.postRotate(90);
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180){
					Log.v("ProfileActivity", "rotating 180");
					shouldrotate = true;
					
					matrix.postRotate(180);
				} else if(rotation == ExifInterface.ORIENTATION_ROTATE_270){
					Log.v("ProfileActivity", "rotating 270");
					shouldrotate = true;

					matrix.postRotate(270);
				}
				if(shouldrotate){
					originalbitmap = SohService.getResizedBitmap(BitmapFactory.decodeFile(params[0]), 300);
					bitmap = Bitmap.createBitmap(originalbitmap, 0, 0, originalbitmap.getWidth(),
						originalbitmap.getHeight(), matrix, true); 
					originalbitmap.recycle();
				} else {
					bitmap = BitmapFactory.decodeFile(params[0]);
				}
			} catch (Exception err) {
				err.printStackTrace();
				
			}
			// The upload runs even when decoding failed and bitmap is null.
			SohService.updateAvatar(bitmap);
			// The Photo has been processed
			// we download the profile again
			JSONObject profile  = SohService.refreshProfile();
			SohDataProvider sdp = new SohDataProvider(ProfileActivity.this.getBaseContext());
	        UserProfile up = sdp.getUserProfile(); 
	        up.loadDataFromServer(profile);
	         
            sdp.saveUserProfile(up);
            sdp.close();
			// Recycled only after updateAvatar and the profile save have returned, since the task
			// makes no further use of the bitmap.
			if (bitmap != null) {
				bitmap.recycle();
			}
			return "OK";
		}
		
		@Override 
		protected void onPostExecute(String result) {
			// Runs on the UI thread once the upload and profile save are done. An activity
			// destroyed meanwhile (e.g. by a rotation) has no window left for its dialog.
			if (isDestroyed()) return;
			adapter.notifyDataSetChanged();
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}
	
}
