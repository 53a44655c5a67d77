/*
 * Shows the user's profile as a list of editable rows and opens a separate editor activity for
 * each tapped row, choosing the editor by the row's key. It also runs the avatar photo flow. A
 * granted permission result starts either the camera or a gallery pick, and onActivityResult
 * receives the image. A background task then rotates the image by its EXIF orientation, uploads it
 * through UpdateAvatarService, pulls the profile back from the server and saves it to the local
 * SohDataProvider. The photo path in output and the progress dialog are shared across these steps,
 * so output must be set by setupPhotoIntent or the gallery result before either task reads it.
 */
package com.valvoza.soh.activity.profile;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.CategoriesTabletActivity;
import com.valvoza.soh.adapter.ProfileAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.profile.UpdateAvatarService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends ListActivity {
	private static String TAG = "ProfileActivity";
	ProfileAdapter adapter;
	/**
	 * Ordered row keys; a list position is an index into this list, so the adapter and the click
	 * listener must see the same order. It is rebuilt on every onCreate and is static so the
	 * anonymous listener can read it through the class name.
	 */
	static List<String> profilerows;
	/**
	 * File that holds the photo being processed. setupPhotoIntent and the gallery result both
	 * point it at photos/SOHPHOTO.jpeg in app-private storage, and both background tasks read it
	 * off the UI thread.
	 */
	private File output=null;;
	/**
	 * Progress dialog shown just before a photo task starts and dismissed in that task's
	 * onPostExecute.
	 */
	private DialogInterface dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		boolean isRoot = false;
		try {
			// With no extras bundle this call throws on null, so isRoot stays false and the plain
			// layout is used.
			isRoot = extras.getBoolean("isroot");
		}
		catch (Exception e) {
			//nothing. This just happens when not called from left nav
		}
		// Only a root launch gets the layout with the left navigation, marked with the PROFILE
		// entry.
		if (isRoot) {
			setContentView(R.layout.activity_profile_with_nav);
			NavigationHelper.setupLeftNav(this, "PROFILE");
		}
		else {
			setContentView(R.layout.activity_profile);
		}
		
		TextView tv = (TextView) this.findViewById(R.id.page_title);
		tv.setText("EDIT PROFILE DETAILS");

		ImageView btn = (ImageView) this.findViewById(R.id.right_button);
		btn.setVisibility(View.INVISIBLE);

		profilerows = new ArrayList<String>();
		
		// Guests get 14 rows and full profiles get 19. The order of the adds is the on-screen
		// order and decides which key each position maps to.
		if (ProfileHelper.isGuestProfile(this)) {
			// guest users get no summary, screen name, location, about url or colleges rows
			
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
		}
		else {
			// No click branch handles summary, so tapping this row does nothing.
			profilerows.add("summary");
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
			profilerows.add("colleges");
			profilerows.add("notifications");
			profilerows.add("categories");
		}

		this.getListView().setDivider(getResources().getDrawable(android.R.color.black));
		this.getListView().setBackgroundColor(Color.BLACK);

		// The adapter is built over the same list instance, so the positions it draws match the
		// lookups in the click listener.
		adapter = new ProfileAdapter(this, profilerows);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				try {
					// Maps the tapped position back to its key. For a guest, position 0 gives
					// zip_code and opens EditTextProfileActivity with type zip_code. The keys are
					// distinct, so at most one of the independent if blocks below fires.
					String profileRow = ProfileActivity.profilerows.get(position);
					if ("screen_name".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "screen_name");
						Log.v("ProfileActivity", "starting screen name activity");
						startActivity(intent);
					}
					if ("zip_code".equals(profileRow)){ 
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "zip_code");
						startActivity(intent);
					}
					if ("location".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "location");
						startActivity(intent);
					}
					if ("abouturl".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "abouturl");
						startActivity(intent);
					}
					// Fixed-choice fields open the picker editor, and the type extra tells it
					// which field to edit.
					if ("gender".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "gender");
						startActivity(intent);
					}
					if ("party".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "party");
						startActivity(intent);
					}
					if ("household_status".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "household_status");
						startActivity(intent);
					}
					if ("income".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "income");
						startActivity(intent);
					}
					// Year of birth is typed in, so it uses the text editor rather than the
					// picker.
					if ("yob".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "yob");
						startActivity(intent);
					}
					if ("race".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "race");
						startActivity(intent);
					}
					if ("religion".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "religion");
						startActivity(intent);
					}
					if ("education_level".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditPickerProfileActivity.class);
						intent.putExtra("type", "education_level");
						startActivity(intent);
					}
					if ("email".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditTextProfileActivity.class);
						intent.putExtra("type", "email");
						startActivity(intent);
					}
					// On/off settings use the boolean editor.
					if ("commenting".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditBooleanProfileActivity.class);
						intent.putExtra("type", "commenting");
						startActivity(intent);
					}
					if ("stats_visible".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditBooleanProfileActivity.class);
						intent.putExtra("type", "stats_visible");
						startActivity(intent);
					}
					// These last three editors are started without a type extra.
					if ("colleges".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditCollegesProfileActivity.class);
						startActivity(intent);
					}
					if ("notifications".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,EditNotificationsProfileActivity.class);
						startActivity(intent);
					}
					if ("categories".equals(profileRow)) {
						Intent intent = new Intent(ProfileActivity.this,CategoriesTabletActivity.class);
						startActivity(intent);
					}

				}
				catch (Exception e) {
					// Any failure, for example an out-of-range position, is only printed, and the
					// screen stays as it is.
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return from an editor screen so the list reflects the current
		// profile.
		adapter.notifyDataSetChanged();
		NotificationHelper.checkPendingNotifications(this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d("ProfileActivity", "activity result called with requestcode: " + requestCode);
		// Code 0 is the camera capture started in setupPhotoIntent and code 1 is the gallery pick
		// started from the permission result. Any other code, or a cancelled result, just falls
		// through to super.
		switch (requestCode) {
		case 0:
			// The camera has already written the image into output through EXTRA_OUTPUT, so only
			// processing remains.
			if(resultCode==RESULT_OK){
				Log.d("PollEntryActivity", "starting task");
				dialog = ProgressDialog.show(ProfileActivity.this, "",
						"Processing photo... Please wait...", true);
				new ProcessPhotoTask().execute();
			}
			break;
		case 1:
			if(resultCode==RESULT_OK){  
				// Copies the picked image into the same private file the camera path uses, so the
				// gallery task can read it from output. An old copy is deleted first; otherwise
				// the photos directory is created.
				File photosDir = new File(getFilesDir(), "photos");
				output = new File(photosDir, FILENAME);
				if (output.exists()) {
					output.delete();
				}
				else {
					output.getParentFile().mkdirs();
				}
				
				// Content URI of the image the user picked.
				Uri uri = data.getData();          
				try {
					InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(output);

					// Transfer bytes from in to out
					byte[] buf = new byte[4096];
					int len;
					// Copies in 4096-byte chunks until read returns -1. A failed copy is only
					// printed, and the processing task is still started afterwards.
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.flush();

				}
				catch (Exception e) {
					e.printStackTrace();
				}

				dialog = ProgressDialog.show(ProfileActivity.this, "",
						"Processing photo... Please wait...", true);
				new ProcessGalleryPhotoTask().execute();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Reads column 0 of the URI's first row and keeps the text after the last colon as a media ID;
	 * for example, "image:42" becomes "42". It then looks that ID up in the external images table
	 * and returns its DATA column. An empty cursor throws here rather than returning null.
	 */
	public String getImagePath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":")+1);
		cursor.close();

		cursor = getContentResolver().query(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();

		return path;
	}

	/**
	 * A null URI gives null. Otherwise the DATA column of the first row is returned, and a null
	 * cursor falls back to the URI's own path.
	 */
	public String getPath(Uri uri) {
		if( uri == null ) {
			return null;
		}

		// try to retrieve the image from the media store first
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if( cursor != null ){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);	
		}
		// this is our fallback here
		return uri.getPath();
	}



	public File getTempFile(Context context) {
		//it will return /sdcard/<package name>/image.tmp
		final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
		if(!path.exists()) {
			path.mkdir();

		}
		return new File(path, "image.tmp");
	}

	/**
	 * Wraps the external-storage temp file from the no-argument getTempFile in a file URI.
	 */
	public Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private File getTempFile() {
		// The file is made only while external storage is mounted. In any other state this returns
		// null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File f = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE);
			try {
				// Creates an empty file if none exists; an IOException is ignored and the File is
				// still returned.
				f.createNewFile();
			} catch (IOException e) {

			}
			return f;
		} else {
			return null;
		}
	}

	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";


	/**
	 * FileProvider.getUriForFile only accepts files under an authority that a FileProvider is
	 * registered for.
	 */
	private static final String AUTHORITY = "com.valvoza.soh.provider";
	private static final String FILENAME = "SOHPHOTO.jpeg";
	/**
	 * Permission request codes; they are separate from the activity result codes 0 and 1 handled
	 * in onActivityResult.
	 */
	public static final int MY_CAMERA_REQUEST_CODE = 100;
	public static final int MY_GALLERY_REQUEST_CODE = 101;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {

			case MY_CAMERA_REQUEST_CODE: {

				// An empty grantResults means the request was interrupted, so nothing starts then.
				// Only the first permission's result is checked.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setupPhotoIntent();

				}
				return;
			}

			case MY_GALLERY_REQUEST_CODE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Lets the user pick from the images collection; the result comes back under
					// request code 1.
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(intent, 1);
				}
				return;
			}
		}
	}

	public void setupPhotoIntent() {
		
		// Resets output to a fresh photos/SOHPHOTO.jpeg, deleting any earlier photo so the camera
		// writes a new file.
		File photosDir = new File(getFilesDir(), "photos");
		output = new File(photosDir, FILENAME);
		if (output.exists()) {
			output.delete();
		}
		else {
			output.getParentFile().mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Gives the camera a content URI for the private file, so it needs write permission on
		// that URI.
		Uri outputUri = FileProvider.getUriForFile(this, AUTHORITY, output);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		// On Lollipop and later the write flag alone reaches the EXTRA_OUTPUT URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From Jelly Bean to KitKat the URI is also set as ClipData so that the grant flag
			// covers it.
			ClipData clip = ClipData.newUri(getContentResolver(), "A photo", outputUri);
			intent.setClipData(clip);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		else {
			// On older versions write access is granted to each package that can handle the
			// capture intent.
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		// The result arrives in onActivityResult with request code 0.
		startActivityForResult(intent, 0);

	}



	/**
	 * Processes a gallery image copied into output, then runs the same upload, refresh and save
	 * steps as the camera task. It runs off the UI thread, and its result string is used only to
	 * reach onPostExecute.
	 */
	private class ProcessGalleryPhotoTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... v) {
			Log.d("PollEntryActivity", "selecting camera image was ok ");
			Bitmap bitmap = null;
			try {
				ExifInterface exif = new ExifInterface(output.getAbsolutePath());
				// A missing orientation tag gives -1, which matches no branch, so the image is
				// loaded without rotation or resizing.
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				System.out.println("rotation is " + rotation);
				Matrix matrix = new Matrix();
				boolean changed = false;
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.v("ProfileActivity", "rotating 90");
					matrix.postRotate(90);
					changed = true;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.v("ProfileActivity", "rotating 180");
					matrix.postRotate(180);
					changed = true;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.v("ProfileActivity", "rotating 270");
					matrix.postRotate(270);
					changed = true;
				}

				if  (changed) {
					Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), 
							FileProvider.getUriForFile(ProfileActivity.this, AUTHORITY, output));
					// Only rotated images go through SohService.getResizedBitmap, here with 600.
					Bitmap resizedBitmap = SohService.getResizedBitmap(originalBitmap, 600);

					// Builds a new rotated bitmap from the resized one, so the resized copy can be
					// recycled right away.
					bitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(),
							matrix, true);
					resizedBitmap.recycle();
				}
				else {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), 
							FileProvider.getUriForFile(ProfileActivity.this, AUTHORITY, output));

				}
			}
			catch (Exception e) {
				// Any load or EXIF failure leaves bitmap null, and the upload and refresh below
				// still run.
				e.printStackTrace();
			}
			UpdateAvatarService updateService = new UpdateAvatarService();
			updateService.run(bitmap);

			// Fetches the profile from the server, merges it into the stored UserProfile, saves it
			// and closes the database, so the list shows the new avatar data on redraw.
			JSONObject serverProfileJson = SohService.refreshProfile();

			SohDataProvider database = new SohDataProvider(ProfileActivity.this.getBaseContext());
			UserProfile myProfile = database.getUserProfile();
			myProfile.loadDataFromServer(serverProfileJson);
			database.saveUserProfile(myProfile);
			database.close();
			if (bitmap != null) {
				bitmap.recycle();
			}
			return "OK";
		}

		/**
		 * Runs on the UI thread after the upload: it redraws the rows and closes the progress
		 * dialog. Failures are only printed.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				super.onPostExecute(result);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Processes a camera capture the same way as the gallery task, with two differences: rotated
	 * images are passed 800 instead of 600, and unrotated ones are loaded through a file URI.
	 */
	private class ProcessPhotoTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... v) {
			Log.d(TAG, "selecting camera image was ok");
			// Its result is discarded; the call only ensures the external temp file exists when
			// storage is mounted.
			getTempFile();
			Bitmap bitmap = null;
			try {
				ExifInterface exif = new ExifInterface(output.getAbsolutePath());
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				System.out.println("rotation is " + rotation);
				Matrix matrix = new Matrix();
				boolean changed = false;
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.v("ProfileActivity", "rotating 90");
					matrix.postRotate(90);
					changed = true;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.v("ProfileActivity", "rotating 180");
					matrix.postRotate(180);
					changed = true;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.v("ProfileActivity", "rotating 270");
					matrix.postRotate(270);
					changed = true;
				}

				if  (changed) {
					// The rotated path reads the photo through the FileProvider content URI for
					// output.
					Uri uri = FileProvider.getUriForFile(ProfileActivity.this, AUTHORITY, output);
					Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), uri);
					Bitmap resizedBitmap = SohService.getResizedBitmap(originalBitmap, 800);

					bitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(),
							matrix, true);
					resizedBitmap.recycle();
				}
				else {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(output));
				}
			}
			catch (Exception e) {
				// As in the gallery task, a failure leaves bitmap null and the upload still runs.
				e.printStackTrace();
			}
			UpdateAvatarService updateService = new UpdateAvatarService();
			updateService.run(bitmap);

			// Pulls the server profile and saves it locally, so the redraw in onPostExecute reads
			// the updated record.
			JSONObject serverProfileJson = SohService.refreshProfile();

			SohDataProvider database = new SohDataProvider(ProfileActivity.this.getBaseContext());
			UserProfile myProfile = database.getUserProfile();
			myProfile.loadDataFromServer(serverProfileJson);
			database.saveUserProfile(myProfile);
			database.close();

			return "OK";
		}

		/**
		 * Redraws the rows and dismisses the dialog on the UI thread; any exception is only
		 * printed.
		 */
		protected void onPostExecute(String result) {
			try {
				adapter.notifyDataSetChanged();
				dialog.dismiss();
				super.onPostExecute(result);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
