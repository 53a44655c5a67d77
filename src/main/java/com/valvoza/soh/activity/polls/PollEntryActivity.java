/*
 * Lets the user compose and submit a two-answer poll, with typed answers in "Standard" mode or
 * pictures for each answer in "Photo" mode. onCreate loads the user profile and wires up the
 * publish button, the type segments, the character counter and the photo slots, then starts
 * LoadCategoriesTask to fill the category spinner. Tapping a photo slot sets the static
 * doingleft/doingPoll flags and shows a camera-or-gallery dialog, asking for permission first if
 * needed. onActivityResult then hands the shared `output` file to a background task, which rotates
 * the image from its EXIF data, saves it as a PNG under files/photos, records the slot's file name
 * in a static field and shows a thumbnail. Publish builds a JSON question from the fields and
 * those file names, validates it, and submits it with SubmitPollQuestionTask; on success the names
 * are cleared and PollListActivity is shown.
 */
package com.valvoza.soh.activity.polls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.QuestionValidator;
import com.valvoza.soh.helper.QuestionValidator.AnswerValidationResults;
import com.valvoza.soh.helper.QuestionValidator.LengthIssue;
import com.valvoza.soh.helper.QuestionValidator.QuestionValidationResults;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.poll.SubmitPollService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PollEntryActivity extends AppCompatActivity {

	/**
	 * Used as the log tag by the photo tasks and onActivityResult.
	 */
	private static String TAG = "PollEntryActivity";
	/**
	 * Only drives the on-screen remaining-character counter, which goes negative past the limit:
	 * 260 typed characters shows " -10".
	 */
	private static final int MAXIMUM_NUMBER_OF_QUESTION_CHARACTERS = 250;
	/**
	 * One progress dialog field for both submission and photo processing, so whichever dialog was
	 * shown last is the one dismissed.
	 */
	private DialogInterface dialog;
	/**
	 * Rebuilt on every publish tap from the current field contents.
	 */
	JSONObject possiblePollQuestion;
	/**
	 * Either "Standard" or "Photo", set by the segment taps; read by updateTypeSegment, the
	 * publish validation and buildPollQuestion.
	 */
	String pollType="Standard";
	/**
	 * Parsed only when the "candidate" extra is longer than 5 characters; otherwise it stays null.
	 */
	JSONObject candidate = null;

	/**
	 * Filled by LoadCategoriesTask with the categories the spinner shows; empty until that task
	 * finishes, so publish finds no flag before then.
	 */
	List<JSONObject> categories = new ArrayList<JSONObject>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_submit_poll_question_entry);
		// The profile is read once, and `up` must be set before buildPollQuestion runs on a
		// publish tap.
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		this.up = sdp.getUserProfile();
		sdp.close();
		if (this.getIntent().getExtras() != null) {
			String candString = this.getIntent().getExtras().getString("candidate");
			// Short or missing strings, for example "" or "{}", are skipped and leave candidate
			// null.
			if ((candString != null) && (candString.length() > 5)) {
				candidate = JsonDataHelper.fromString(this.getIntent().getExtras().getString("candidate") );
			}
		}

		final EditText pollQuestionContent = (EditText) findViewById(R.id.pollQuestionContent);
		TextView tv = (TextView)findViewById(R.id.page_title);
		tv.setText("CREATE A POLL");
		final Spinner spinner = (Spinner) findViewById(R.id.category_spinner);
		ImageView rb = (ImageView)findViewById(R.id.right_button);
		rb.setClickable(true);
		rb.setImageResource(R.drawable.en_publish_button);
		rb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Toast.makeText(getApplicationContext(), "Checking...", Toast.LENGTH_SHORT).show();

				EditText pollQuestionLeftAnswer = (EditText) findViewById(R.id.pollQuestionLeftAnswer);
				EditText pollQuestionRightAnswer = (EditText) findViewById(R.id.pollQuestionRightAnswer);

				// Hides the soft keyboard so the error markers and the progress dialog are not
				// covered.
				getWindow().setSoftInputMode(
				    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				EditText qurl = (EditText) findViewById(R.id.poll_question_url);

				// No item is selected until the categories have loaded, so publishing before then
				// stops at the alert below.
				String catName = (String)spinner.getSelectedItem();

				if ((catName == null) || (catName.length() < 1)) {
					ShowOfHands.showGenericAlert("Please select a category", PollEntryActivity.this);
					return;
				}

				// Stays 0 when no loaded category has the selected name; if two categories share a
				// name, the last one's flag wins.
				long flag = 0;

				for (JSONObject c: categories) {
					if (catName.equals(c.optString("name")))
						flag = c.optLong("flag");
				}


				// The category goes out as the flag in text form, for example flag 4 becomes "4".
				possiblePollQuestion = buildPollQuestion(
						pollQuestionContent.getText().toString(),
						pollQuestionLeftAnswer.getText().toString(),
						pollQuestionRightAnswer.getText().toString(),
						qurl.getText().toString(),
						"" + flag);

				// Only Standard polls go through QuestionValidator; Photo polls go straight to the
				// URL check, and their answers are fixed placeholders set in buildPollQuestion.
				if (!"Photo".equals(pollType)) {

					QuestionValidationResults results = QuestionValidator.submit(possiblePollQuestion);
					if (!results.isValidQuestion()) {
						Log.d(this.getClass().getSimpleName(), "Invalid question detected!");
						mapInvalidQuestionInformationToUi(results, pollQuestionContent, pollQuestionLeftAnswer, pollQuestionRightAnswer);
						return;
					}
				}
				// The source URL is optional and is checked only when something was typed.
				if ((qurl.getText().toString() != null) && (qurl.getText().toString().length() > 0)) {
					if (!qurl.getText().toString().matches( "(http(s)?://)?([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&amp;=]*)?")) {
						qurl.setError("Invalid URL");
						return;
					}
				}
				Log.d(this.getClass().getSimpleName(), "Built poll question! Information: " + possiblePollQuestion);
				// Dismissed in SubmitPollQuestionTask.onPostExecute.
				dialog = ProgressDialog.show(
						PollEntryActivity.this,
						"", 
						"Submitting Question... Please wait...",
						true);
				// The network submission runs off the main thread; the result returns to
				// onPostExecute.
				new SubmitPollQuestionTask().execute(possiblePollQuestion);

			}
		});
		ImageView standard_segment = (ImageView) findViewById(R.id.standard_segment);
		standard_segment.setClickable(true);
		standard_segment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pollType = "Standard";
				updateTypeSegment();

			}
		});
		ImageView photo_segment = (ImageView) findViewById(R.id.photo_segment);
		photo_segment.setClickable(true);
		photo_segment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pollType = "Photo";
				updateTypeSegment();

			}
		});
		// Sets the initial segment images and the visible entry area to match the default
		// "Standard" type.
		updateTypeSegment();




		final TextView pollQuestionNumberOfRemainingCharacters = (TextView) findViewById(R.id.pollQuestionNumberOfRemainingCharacters);

		pollQuestionContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Updates on each edit, for example 40 characters shows " 210".
				pollQuestionNumberOfRemainingCharacters.setText(" " + (MAXIMUM_NUMBER_OF_QUESTION_CHARACTERS - s.length()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final ImageView leftPhoto=(ImageView)findViewById(R.id.left_photo);
		leftPhoto.setClickable(true);
		leftPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both picture sources are gated on the device reporting a camera, so a device
				// without one ignores the tap, gallery included.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
					// The flags are static and are read later by the processing tasks to choose
					// the slot: doingPoll wins, then doingleft, otherwise the right answer slot.
					doingleft = true;
					doingPoll = false;					
					showAddPhotoPopup();
				}
			}
		});
		final ImageView rightPhoto=(ImageView)findViewById(R.id.right_photo);
		rightPhoto.setClickable(true);
		rightPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
					doingleft = false;
					doingPoll = false;					
					showAddPhotoPopup();
				}
			}
		});
		final LinearLayout pollImageLayout = (LinearLayout)findViewById(R.id.poll_image_layout);
		final TextView pollImageLabel = (TextView)findViewById(R.id.poll_image_label);
		pollImageLayout.setClickable(true);
		pollImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a poll image has already been chosen, the tap first forgets it and resets
				// the label, then offers a new pick.
				if (pollFileName.length() > 2) {
					pollFileName = "";
					pollImageLabel.setText("Add a photo");
				}
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
					doingleft = false;
					doingPoll = true;					
					showAddPhotoPopup();
				}
			}
		});
		// Loads the categories in the background; the spinner stays empty until onPostExecute sets
		// its adapter.
		new LoadCategoriesTask().execute();






	}


	/**
	 * Item 0 is the camera and item 1 the gallery; when the matching permission is missing it is
	 * requested, and onRequestPermissionsResult resumes the same action using request code 100 or
	 * 101.
	 */
	private void showAddPhotoPopup() {

		final CharSequence[] items = {"Take a Picture", "Select from Gallery"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick Photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					if (checkSelfPermission(Manifest.permission.CAMERA)
				    		!= PackageManager.PERMISSION_GRANTED) {
					    requestPermissions(new String[]{Manifest.permission.CAMERA},
					               MY_CAMERA_REQUEST_CODE);
					    }
				    else
				    	setupPhotoIntent();
					break;
				case 1:
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
				    		!= PackageManager.PERMISSION_GRANTED) {
					    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					               MY_GALLERY_REQUEST_CODE);
					    }
				    else
				    	setupGalleryIntent();
					break;
				}
			}            
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Opens a picker over external images; the result arrives in onActivityResult under GALLERY.
     */
    private void setupGalleryIntent() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                           
    	pickPhoto.setType("image/*");
		// GALLERY routes the result in onActivityResult.
		startActivityForResult(pickPhoto, GALLERY);
    }
    /**
     * Prepares files/photos/SOHPHOTO.jpeg as the camera's target, deleting any earlier file or
     * creating the directory the first time, so `output` holds only what the camera writes next.
     */
    private void setupPhotoIntent() {
		output=new File(new File(getFilesDir(),  "photos"), FILENAME);

		if (output.exists()) {
			output.delete(); 
			}
		else {
			output.getParentFile().mkdirs(); 
			}	    	
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app receives a content URI for a file in this app's private files directory;
		// getUriForFile throws if no provider with AUTHORITY covers that path.
		Uri outputUri = FileProvider.getUriForFile(PollEntryActivity.this, AUTHORITY, output);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // Grants the camera app write access to the URI in a way that depends on the SDK level:
        // the flag alone from Lollipop, clip data plus the flag on Jelly Bean, and an explicit
        // grant to each matching package before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newUri(getContentResolver(), "A photo", outputUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

		// EXTRAS is the camera branch of onActivityResult.
		startActivityForResult(intent, EXTRAS);    
    }
    /**
     * Request codes for requestPermissions only, kept apart from the EXTRAS and GALLERY activity
     * request codes.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int MY_GALLERY_REQUEST_CODE = 101;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial, or an empty result from a cancelled request, does nothing; the picker is
        // simply not launched.
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setupPhotoIntent();
            }
        }
        else
        if (requestCode == MY_GALLERY_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setupGalleryIntent();
            }
        }
    }

	/**
	 * Returns a file URI for the external temporary file from getTempFile.
	 */
	public Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

    /**
     * Creates an empty temporary_holder.jpg at the external storage root when storage is mounted
     * and returns null otherwise; an IOException during creation is ignored, so the returned file
     * may not exist.
     */
    private File getTempFile() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
			}

			return file;
		} else {
			return null;
		}
    }

	/**
	 * Static, so the chosen photo names outlive this activity instance; the processing tasks set
	 * them, buildPollQuestion reads them and a successful submit clears them.
	 */
	private static String leftFileName = "";
	private static String pollFileName = "";
	private static String rightFileName = "";
	/**
	 * Which slot the next processed photo fills: doingPoll selects the poll image, otherwise
	 * doingleft selects left over right.
	 */
	private static boolean doingleft = false;
	private static boolean doingPoll = false;
    /**
     * Swaps the segment images and shows one entry area; INVISIBLE keeps the hidden area's layout
     * space.
     */
    private void updateTypeSegment() {
		ImageView standard_segment = (ImageView) findViewById(R.id.standard_segment);
		ImageView photo_segment = (ImageView) findViewById(R.id.photo_segment);
		LinearLayout photoEntry = (LinearLayout)findViewById(R.id.photoEntry);
		TableLayout submitPollQuestionEntry = (TableLayout)findViewById(R.id.submitPollQuestionEntry);

		if ("Standard".equals(pollType)) {
			standard_segment.setImageResource(R.drawable.segment_standard_on);
			submitPollQuestionEntry.setVisibility(View.VISIBLE);
			photo_segment.setImageResource(R.drawable.segment_photo_off);
			photoEntry.setVisibility(View.INVISIBLE);
		}
		else {
			standard_segment.setImageResource(R.drawable.segment_standard_off);
			photo_segment.setImageResource(R.drawable.segment_photo_on);
			submitPollQuestionEntry.setVisibility(View.INVISIBLE);
			photoEntry.setVisibility(View.VISIBLE);
		}
		
		
	}

    private class SubmitPollQuestionTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			
			// A null result is treated as a failed submission in onPostExecute.
			return new SubmitPollService().run(params[0],PollEntryActivity.this);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Any exception from dismissing, for example after the window is gone, is ignored so
			// the result is still handled.
			try {dialog.dismiss();} catch (Exception ex) { };
			if (result != null) {
				// Clears the photo names so the next poll starts without photos from this one.
				leftFileName = pollFileName = rightFileName = "";
				Intent intent = new Intent(getApplicationContext(), PollListActivity.class);
				// CLEAR_TOP brings an existing PollListActivity forward and removes the activities
				// above it, this one included.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
			else {
				ShowOfHands.showGenericAlert("Error submitting poll information.  Please try again", PollEntryActivity.this);
			}
		}
    	
    }


    ///Camera stuff
    
	private static final int EXTRAS = 0;
	private static final int GALLERY = 1;
    
    /**
     * Reads column 0 of the given URI as a document id, keeps the part after the last ':' (for
     * example "image:42" becomes "42"), then looks that id up in external images to get its DATA
     * path.
     */
    public String getImagePath(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String documentId = cursor.getString(0);
        documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
        cursor.close();

        cursor = getContentResolver().query(
        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        null, MediaStore.Images.Media._ID + " = ? ", new String[] { documentId }, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return path;
    }

	
	/**
	 * Returns the DATA column of the first row when the resolver gives a cursor, and uri.getPath()
	 * only when the query returns null.
	 */
	public String getPath(Uri uri) {
	    // just some safety built in 
	    if( uri == null ) {
	        return null;
	    }
	    // try to retrieve the image from the media store first
	    // this will only work for images selected from gallery
	    
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	    if( cursor != null ){
	        int column_index = cursor
	        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    // this is our fallback here
	    return uri.getPath();
	}

    /**
     * The shared source file for photo processing, set by setupPhotoIntent or the gallery branch
     * and read by both processing tasks; null until one of them runs.
     */
    private File output=null;

	/**
	 * Both branches end with the picture in `output` and a processing task running; cancelled
	 * results do nothing except reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == EXTRAS) {
			if (resultCode == RESULT_OK) {
				
				
				dialog = ProgressDialog.show(
						PollEntryActivity.this,
						"", 
						"Processing photo... Please wait...",
						true);
				
				Log.d(TAG, "starting task");
				new ProcessPhotoTask().execute();
			}
		} else if (requestCode == GALLERY) {
			if (resultCode == RESULT_OK) {

				// The gallery picture is copied into the same file the camera uses, so both paths
				// share the EXIF reading and decoding.
				output=new File(new File(getFilesDir(),  "photos"), FILENAME);

				if (output.exists()) {
					output.delete(); 
					}
				else {
					output.getParentFile().mkdirs(); 
					}	    	
				Uri u = data.getData();
				try {
					@SuppressWarnings("resource")
					InputStream in = getContentResolver().openInputStream(u);
					OutputStream out = new FileOutputStream(output);
					// Copies in 4096-byte chunks until read returns -1; a failed copy is only
					// logged, and processing still starts.
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1)
						out.write(buf, 0, len);
					out.flush();
					
				} catch (Exception ex) { ex.printStackTrace(); }


				dialog = ProgressDialog.show(
						PollEntryActivity.this,
						"", 
						"Processing photo... Please wait...",
						true);
				
				new ProcessGalleryPhotoTask().execute();

			}
		} 

		// Passes every request code, handled or not, on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Decodes `output` and applies the EXIF rotation, saves the result as a PNG for the current
	 * slot, and then shows a thumbnail on the main thread.
	 */
	private class ProcessPhotoTask extends AsyncTask<Void, Void, String> {
	    
	    @Override
	    protected String doInBackground( Void... nothings ){
			Log.d(TAG, "selecting camera image was ok");

			getTempFile();
			Bitmap bitmap = null;

			@SuppressWarnings("resource")
			FileOutputStream fos = null;
			try {
				ExifInterface exif = new ExifInterface(output.getAbsolutePath());
				// -1 when the tag is absent, which matches none of the cases below, so the image
				// is used as decoded.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1); // Using -1 as the default value
				System.out.println("rotation is " + orientation);

				Matrix matrix = new Matrix();
				boolean gotOrientation = false;
				// Only the 90, 180 and 270 degree tags rotate; normal, flipped and transposed tags
				// take the unrotated branch.
				if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				    Log.v("ProfileActivity","rotating 90");
				    matrix.postRotate(90);
				    gotOrientation = true;
				}
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				    Log.v("ProfileActivity","rotating 180");
				    matrix.postRotate(180);
				    gotOrientation = true;
				}
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				    Log.v("ProfileActivity","rotating 270");
				    matrix.postRotate(270);
				    gotOrientation = true;
				}
				if (gotOrientation) {
					// Rotated images pass through SohService.getResizedBitmap with 300 before
					// rotation; createBitmap with a rotation returns a new bitmap, so the source
					// can be recycled.
					Bitmap source = SohService.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), FileProvider.getUriForFile(PollEntryActivity.this, AUTHORITY, output)), 300);
					bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true); // rotating bitmap
					source.recycle();
				}
				else {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), FileProvider.getUriForFile(PollEntryActivity.this, AUTHORITY, output));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			String fileName;
			// Names are fixed per slot, so a new photo for a slot overwrites that slot's earlier
			// file.
			if (doingPoll)
				fileName=""+"pollphoto.png";
			else if (doingleft)
				fileName=""+"leftphoto.png";
			else
				fileName=""+"rightphoto.png";
			if (doingPoll) {
				pollFileName = fileName;
			}
			else
			if (doingleft) 
				leftFileName = fileName;
			else
				rightFileName = fileName;
						
			// Removes the slot's old file, or creates files/photos when the file does not exist
			// yet.
			File path = new File(new File(getFilesDir(),  "photos"), fileName);
			if (path.exists())
				path.delete();
			else
				path.getParentFile().mkdirs();

			try {
				fos = new FileOutputStream(path);
			    // PNG is lossless, so Bitmap.compress ignores the quality value 90.
			    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			    fos.close();
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
			// The bitmap is no longer needed after writing; onPostExecute decodes its thumbnail
			// from the saved file.
			if (bitmap != null)
			    bitmap.recycle();

	        return "OK";
	    }

	    /**
	     * Picks the slot again from the static flags, decodes a 150 by 150 sample of the saved
	     * file and shows it in the matching ImageView.
	     */
	    @Override
	    protected void onPostExecute( String result ){
			ImageView leftPhoto = (ImageView) findViewById(R.id.left_photo);
			ImageView rightPhoto = (ImageView) findViewById(R.id.right_photo);
			ImageView pollPhoto = (ImageView) findViewById(R.id.poll_image);
			
			String fileName = "";
			if (doingPoll)
				fileName = pollFileName;
			else
				if (doingleft) 
					fileName = leftFileName;
				else
					fileName = rightFileName;

				Log.d(TAG, "file name is " + fileName);
			Bitmap bm = ShowOfHands.decodeSampleImage(new File(new File(getFilesDir(),  "photos"), fileName), 150, 150);
			if (doingPoll)
				pollPhoto.setImageBitmap(bm);
			else
			if (doingleft)
				leftPhoto.setImageBitmap(bm);
			else
				rightPhoto.setImageBitmap(bm);
			// Dismisses the "Processing photo" dialog shown in onActivityResult.
			dialog.dismiss();
	        super.onPostExecute( result );
	    }
	}


	/**
	 * Works like ProcessPhotoTask but passes 600 to getResizedBitmap for rotated images and does
	 * not delete the old slot file first.
	 */
	private class ProcessGalleryPhotoTask extends AsyncTask<Void, Void, String> {
	    
		@Override
	    protected String doInBackground( Void... nothings ){

			
			getTempFile();
			Bitmap bitmap = null;

			@SuppressWarnings("resource")
			FileOutputStream fos = null;
			try {
				ExifInterface exif = new ExifInterface(output.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1); // Using -1 as the default value
				System.out.println("rotation is " + orientation);

				Matrix matrix = new Matrix();
				boolean gotOrientation = false;
				if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				    Log.v("ProfileActivity","rotating 90");
				    matrix.postRotate(90);
				    gotOrientation = true;
				}
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				    Log.v("ProfileActivity","rotating 180");
				    matrix.postRotate(180);
				    gotOrientation = true;
				}
				else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				    Log.v("ProfileActivity","rotating 270");
				    matrix.postRotate(270);
				    gotOrientation = true;
				}
				if (gotOrientation) {
					Bitmap source = SohService.getResizedBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), FileProvider.getUriForFile(PollEntryActivity.this, AUTHORITY, output)), 600);
					bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true); // rotating bitmap
					source.recycle();
				}
				else {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), FileProvider.getUriForFile(PollEntryActivity.this, AUTHORITY, output));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			String fileName;
			if (doingPoll)
				fileName=""+"pollphoto.png";
			else if (doingleft)
				fileName=""+"leftphoto.png";
			else
				fileName=""+"rightphoto.png";
			if (doingPoll) {
				pollFileName = fileName;
			}
			else
			if (doingleft) 
				leftFileName = fileName;
			else
				rightFileName = fileName;
			
			File path = new File(new File(getFilesDir(),  "photos"), fileName);
			try {
				// FileOutputStream truncates an existing file, and the gallery branch has already
				// created files/photos for `output`.
				fos = new FileOutputStream(path.getAbsoluteFile());
			    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			    fos.close();
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
			if (bitmap != null)
			    bitmap.recycle();

	        return "OK";
	    }

		/**
		 * Shows the saved picture in the slot chosen by the same flags, then dismisses the dialog.
		 */
		@Override
	    protected void onPostExecute( String result ){
			ImageView leftPhoto = (ImageView) findViewById(R.id.left_photo);
			ImageView rightPhoto = (ImageView) findViewById(R.id.right_photo);
			ImageView pollPhoto = (ImageView) findViewById(R.id.poll_image);

			String fileName = "";
			if (doingPoll)
				fileName = pollFileName;
			else
				if (doingleft) 
					fileName = leftFileName;
				else
					fileName = rightFileName;

				Log.d(TAG, "file name is " + fileName);
			Bitmap bm = ShowOfHands.decodeSampleImage(new File(new File(getFilesDir(),  "photos"), fileName), 150, 150);
			if (doingPoll)
				pollPhoto.setImageBitmap(bm);
			else
			if (doingleft)
				leftPhoto.setImageBitmap(bm);
			else
				rightPhoto.setImageBitmap(bm);
			dialog.dismiss();
	        super.onPostExecute( result );
	    }
	}

	/**
	 * The equal-answers error is set on both answers first, so any per-answer error set afterwards
	 * replaces it on that field.
	 */
	private void mapInvalidQuestionInformationToUi(
			QuestionValidationResults results,
			EditText pollQuestionContent, EditText pollQuestionLeftAnswer,
			EditText pollQuestionRightAnswer) {

		doQuestionValidation(results, pollQuestionContent);
		if (results.isEqualAnswersIssue()) {
			pollQuestionLeftAnswer.setError(getString(R.string.com_valvoza_invalid_question_answers_same));
			pollQuestionRightAnswer.setError(getString(R.string.com_valvoza_invalid_question_answers_same));
		}
		
		AnswerValidationResults leftAnswerValidationResults = results.getLeftAnswerValidationResults();
		doOneAnswerValidation(leftAnswerValidationResults, pollQuestionLeftAnswer);
		
		AnswerValidationResults rightAnswerValidationResults = results.getRightAnswerValidationResults();
		doOneAnswerValidation(rightAnswerValidationResults, pollQuestionRightAnswer);
	}
	
	/**
	 * setError replaces the previous message, so with several issues the bad-characters message
	 * wins over a length message.
	 */
	private void doQuestionValidation(QuestionValidationResults results,
			EditText pollQuestionContent) {
		LengthIssue lengthIssue = results.getQuestionContentLengthIssue();
		if (LengthIssue.tooShort.equals(lengthIssue)) {
			pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_too_short));
		}
		
		if (LengthIssue.tooLong.equals(lengthIssue)) {
			pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_too_long));
		}
		
		if (results.isInvalidQuestionCharacters()) {
			pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_bad_characters));
		}
	}

	/**
	 * Same order as doQuestionValidation: a bad-characters error replaces a length error.
	 */
	private void doOneAnswerValidation(AnswerValidationResults answerValidationResults, EditText pollQuestionAnswer) {
		LengthIssue lengthIssue = answerValidationResults.getLengthIssue();

		if (LengthIssue.tooShort.equals(lengthIssue)) {
			pollQuestionAnswer.setError(getString(R.string.com_valvoza_invalid_question_answer_too_short));
		}
		
		if (LengthIssue.tooLong.equals(lengthIssue)) {
			pollQuestionAnswer.setError(getString(R.string.com_valvoza_invalid_question_text_too_long));
		}
		
		if (answerValidationResults.isInvalidCharacters()) {
			pollQuestionAnswer.setError(getString(R.string.com_valvoza_invalid_question_answer_bad_characters));
		}
	}

	/**
	 * Builder method which constructs the Poll Question JSON object on an "as provided" basis.  It does NOT
	 * perform any validation checks, formatting, etc.
	 */
	private JSONObject buildPollQuestion(String questionContent,
			String pollQuestionLeftAnswerString,
			String pollQuestionRightAnswerString,
			String sourceUrl,
			String category) {
		try {
			JSONObject result = new JSONObject();
			result.put("id", "0");
			result.put("question", questionContent);
			result.put("left_answer", pollQuestionLeftAnswerString);
			result.put("right_answer", pollQuestionRightAnswerString);
			// Photo polls send fixed placeholder answers, while "answer" below still carries
			// whatever was typed in the left field.
			if ("Photo".equals(pollType)) {
				result.put("left_answer", "LeftPhoto");
				result.put("right_answer", "RightPhoto");
				
			}
			result.put("type", pollType);
			result.put("source_url", sourceUrl);
			// Profile fields come from `up`, loaded in onCreate.
			result.put("screen_name", up.screenName);
			result.put("avatar_url", up.avatarUrl);
			result.put("location", up.userLocation);
			result.put("reasker_id", "0");
			result.put("upvotes", "0");
			result.put("downvotes", "0");
			result.put("open", "1");
			result.put("answer", pollQuestionLeftAnswerString);
			result.put("cat", category);
			result.put("comment_count", "7000");
			// Empty until a photo is processed for that slot. A successful submit clears them.
			result.put("left_image_url", leftFileName);
			result.put("right_image_url", rightFileName);
			result.put("poll_image_url", pollFileName);
			return result;
		} catch (Exception e) {
			// A JSONException leaves the caller with a null question.
			Log.e(this.getClass().getSimpleName(), "Unable to build possible poll question!", e);
			return null;
		}
	}

	/**
	 * Set in onCreate before any listener can fire.
	 */
	UserProfile up;
	/**
	 * Shared target file for camera capture and gallery copies; each new pick replaces it.
	 */
	private static final String FILENAME = "SOHPHOTO.jpeg";
	/**
	 * File name created by getTempFile at the external storage root.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	private static final String EXTRA_FILENAME = 
	"com.commonsware.android.camcon.EXTRA_FILENAME";
	/**
	 * Must match the FileProvider authority the camera URIs are resolved against.
	 */
	private static final String AUTHORITY = "com.valvoza.soh.provider"; 

	/**
	 * Loads categories in the background, then fills `categories` and the spinner on the main
	 * thread.
	 */
	private class LoadCategoriesTask extends AsyncTask<Void, Void, List<JSONObject>> {

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			List<String> categoryNames = new ArrayList<String>();
			// Skips four named categories; the others are added to `categories` and
			// `categoryNames` in the same order, so the spinner entries line up with the stored
			// objects.
			for (JSONObject o : result) {
				if ("Photo Polls".equals(o.optString("name")))
					continue;
				else
				if ("SOH News & Promos".equals(o.optString("name")))
					continue;
				else
				if ("Classics".equals(o.optString("name")))
					continue;
				else		
				if ("General".equals(o.optString("name")))
					continue;
				else	
				{
					categories.add(o);
					categoryNames.add(o.optString("name"));
				}
			}
			final Spinner spinner = (Spinner) findViewById(R.id.category_spinner);
			
			// spinner_item draws the closed spinner and the platform layout draws its drop-down
			// rows.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(PollEntryActivity.this, R.layout.spinner_item, categoryNames.toArray(new String[0]));
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			
		}

		@Override
		protected List<JSONObject> doInBackground(Void... params) {
			// The category request runs off the main thread; its list is handed to onPostExecute.
			return SohService.loadPollCategories();
		}

	}

	
}
