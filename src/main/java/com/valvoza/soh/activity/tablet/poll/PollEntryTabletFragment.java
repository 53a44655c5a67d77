/*
 * Lets a user compose a two-answer poll on a tablet, with either typed answers or two photos, pick
 * a follower audience and submit it. onCreateView wires every control: a background presubmit
 * fetches per-audience follower counts into targetData, the camera toggle switches pollType
 * between "Standard" and "Photo", and the two photo tiles start the camera or the gallery through
 * showAddPhotoPopup. onActivityResult hands each picture to a background task that rotates it by
 * its EXIF tag, saves it as leftphoto.png or rightphoto.png and shows a thumbnail on the side
 * recorded in doingleft. The post button builds a JSON question from the fields plus the static
 * pollType, census and file names, validates text polls, and runs SubmitPollQuestionTask, which
 * closes the screen on success. Because census, the photo names, doingleft and pollType are
 * static, they are shared by every instance of this fragment.
 */
package com.valvoza.soh.activity.tablet.poll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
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

import org.json.JSONObject;

public class PollEntryTabletFragment extends Fragment {
	
    /**
     * Drives only the live remaining-character counter, which shows 250 minus the text length; for
     * example, 40 typed characters show " 210", and 260 would show " -10".
     */
    private static final int MAXIMUM_NUMBER_OF_QUESTION_CHARACTERS = 250;
    /**
     * Holds the progress dialog shown most recently; the onPostExecute of each background task
     * dismisses whatever dialog is stored here at that moment.
     */
    private DialogInterface dialog;
    private JSONObject candidate = null;
   
    /**
     * Name of the file inside the app's files/photos directory that the camera writes into through
     * getTempUri and that ProcessPhotoTask reads back afterwards.
     */
    private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
    /**
     * These names are static. Each new view clears them and sets the poll type and target back,
     * as its layout opens with no photos, a standard poll and all followers.
     */
    private static String leftFileName = "";
    private static String rightFileName = "";
    /**
     * Set by whichever photo tile was tapped, before the popup opens; both photo tasks read it
     * when saving the file and again when showing the thumbnail, so it decides the side a picture
     * lands on.
     */
    private static boolean doingleft = false;
    
    /**
     * Audience key sent as the question's "census" field; "None" means all followers, and the
     * other values come from showCensusPopup and pick the matching count in updateAudienceButton.
     */
    private static String census = "None";
    /**
     * Filled from the local data provider in onCreateView; its followerCount labels the Audience
     * button when the target is all followers.
     */
    private static UserProfile up = null;
    /**
     * This is public and static. Each new view sets it back to "Standard", as its layout opens
     * with the photo entry hidden.
     */
    public static String pollType = "Standard";
    
    /**
     * Reply of the background presubmit, null until it arrives and still null if it fails;
     * updateAudienceButton reads its "target" object, and the Audience button stays disabled while
     * this is null.
     */
    private JSONObject targetData;
    /**
     * Sent as the "doublevote" field on submit, and reset to false each time a new view is
     * created.
     */
    boolean didDoubleVote = false;
	
	/**
	 * Inflates the layout, wires each control and resets the static state, so a fresh view starts
	 * as a standard poll aimed at all followers with no photos chosen.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.fragment_submit_poll_question_entry_tablet, container, false);
		
		final EditText pollQuestionContent = (EditText) v.findViewById(R.id.pollQuestionContent);
		final TextView pollQuestionNumberOfRemainingCharacters = (TextView) v.findViewById(R.id.pollQuestionNumberOfRemainingCharacters);
	    pollQuestionContent.addTextChangedListener(new TextWatcher() {
		
	        // Fires on every edit and writes a leading space before the count; for example, 30
	        // characters give " 220".
	        public void onTextChanged(CharSequence s, int start, int before, int count) { 
	        	pollQuestionNumberOfRemainingCharacters.setText(" " + (MAXIMUM_NUMBER_OF_QUESTION_CHARACTERS - s.length()));
	        }

	    	public void afterTextChanged(Editable s) { }
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		});
	    
	    JSONObject placeholderQuestion = new JSONObject();
	    // JSONObject.put with a non-null key and string values does not throw in practice, so the
	    // empty catch only satisfies the checked JSONException.
	    try {
	    	placeholderQuestion.put("question", "test question");
	    	placeholderQuestion.put("left_answer", "left");
	    	placeholderQuestion.put("right_answer", "right");
	    	placeholderQuestion.put("type", "Standard");
	    } catch(Exception e) {
	    
	    }
	    // Opens the provider just long enough to read the profile and then closes it; up must be
	    // set before the Audience label below reads its followerCount.
	    SohDataProvider sohDb = new SohDataProvider(getActivity());
    	up = sohDb.getUserProfile();
    	sohDb.close();
	    
	    // The placeholder question is sent only to get per-audience follower counts.
	    // updateAudienceButton reads them from the "target" object of this result, which arrives
	    // from the background. The Audience button opens the picker only once they have arrived.
	    final Button b = (Button) v.findViewById(R.id.audience_button);
	    // Kept disabled until the presubmit returns, because updateAudienceButton reads
	    // targetData, which is null until then.
	    b.setEnabled(false);
	    new AsyncTask<JSONObject, Void, JSONObject>() {
	    	protected JSONObject doInBackground(JSONObject... q) { return SohService.presubmitQuestion(q[0]); }
	    	// Runs on the UI thread, so storing targetData and enabling the button happen
	    	// together, before any click can reach showCensusPopup.
	    	protected void onPostExecute(JSONObject result) { targetData = result; b.setEnabled(result != null); }
	    }.execute(placeholderQuestion);
	    
    	// Reset here as well, because census is static and may still hold an earlier view's
    	// choice.
    	census = "None";
    	b.setText("Audience: All " + up.followerCount + " Followers");
    	b.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			showCensusPopup();
    		}
    	});
	    
	    LinearLayout l = (LinearLayout) v.findViewById(R.id.photoEntry);
	    l.setVisibility(View.GONE);
	    pollType = "Standard";
	    // Clears both photo names, so a new poll does not carry over image names from an earlier
	    // view.
	    leftFileName = rightFileName = "";
	    
	    Button close_button = (Button) v.findViewById(R.id.close_button);
		close_button.setOnClickListener (new OnClickListener() {
			@Override
			public void onClick(View v) {
				
					getActivity().onBackPressed();
				
			}
		});
		
		final ImageView camera_button = (ImageView) v.findViewById(R.id.camera_button);
		camera_button.setClickable(true);
		camera_button.setOnClickListener (new OnClickListener() {
			
            // Flips between the two modes: Photo shows the photo tiles and makes the text-answer
            // table INVISIBLE, which still keeps its space, and Standard does the reverse. The
            // views are looked up through the activity, so this fragment's layout must already be
            // attached.
            public void onClick(View v) {
            	if ("Standard".equals(pollType)) {
            		pollType = "Photo";
            		LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.photoEntry);
            		l.setVisibility(View.VISIBLE);
            		camera_button.setImageResource(R.drawable.cameraon_button);
            		TableLayout tb = (TableLayout) getActivity().findViewById(R.id.submitPollQuestionEntry);
            		tb.setVisibility(View.INVISIBLE);
            	} else {
            		pollType = "Standard";
            		LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.photoEntry);
            		l.setVisibility(View.GONE);
            		camera_button.setImageResource(R.drawable.camera_button);
            		TableLayout tb = (TableLayout) getActivity().findViewById(R.id.submitPollQuestionEntry);
            		tb.setVisibility(View.VISIBLE);
            	}
            }
		});
	
		final Button post_button = (Button) v.findViewById(R.id.post_button);
		post_button.setOnClickListener (new OnClickListener() {
			
            // Hides the keyboard, builds the question from the current fields and runs
            // QuestionValidator only for text polls; photo polls skip it because buildPollQuestion
            // replaces their answers with fixed labels.
            public void onClick(View v) {
            	final EditText leftAnswerContent = (EditText) getActivity().findViewById(R.id.pollQuestionLeftAnswer);
        	    final EditText rightAnswerContent = (EditText) getActivity().findViewById(R.id.pollQuestionRightAnswer); 
        	    final EditText source_url_View = (EditText) getActivity().findViewById(R.id.poll_question_url);
            	
            	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				JSONObject pollQuestion = buildPollQuestion(pollQuestionContent.getText().toString(), leftAnswerContent.getText().toString(), rightAnswerContent.getText().toString(), source_url_View.getText().toString());
                if (! "Photo".equals(pollType)) {
                	final QuestionValidationResults questionValidationResults = QuestionValidator.submit(pollQuestion);
                	if (! questionValidationResults.isValidQuestion()) {
                		Log.d(getClass().getSimpleName(), "Invalid question detected!");
                		mapInvalidQuestionInformationToUi(questionValidationResults, pollQuestionContent, leftAnswerContent, rightAnswerContent);
                		return;
                	}
                }
                // An empty URL is allowed; a non-empty one must match as a whole: an optional
                // http(s):// prefix, dotted name parts and an optional path. For example,
                // "example.com/a?b=1" passes, and "not a url" fails because it has no dot.
                if (source_url_View.getText().toString() != null && source_url_View.getText().toString().length() > 0 && !source_url_View.getText().toString().matches("(http(s)?://)?([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&amp;=]*)?")) {
                	source_url_View.setError("Invalid URL");
                } else {
                	// Shown before the task starts; SubmitPollQuestionTask.onPostExecute dismisses
                	// it whatever the outcome.
                	dialog = ProgressDialog.show(getActivity(), "", "Submitting Question... Please wait...", true);
                
                	try {
                		pollQuestion.put("doublevote", didDoubleVote);
                	} catch(Exception e) {
                		e.printStackTrace();
                	}
                	
                	(new SubmitPollQuestionTask()).execute(pollQuestion);
                }
            }
        });
			
		ImageView leftPhoto = (ImageView) v.findViewById(R.id.left_photo);
		leftPhoto.setClickable(true);
		    	
		leftPhoto.setOnClickListener (new OnClickListener() {
			
            // The popup opens only on devices that report a camera, even though it also offers the
            // gallery; without a camera, tapping a tile does nothing.
            public void onClick(View v) {
            	PackageManager pm = getActivity().getPackageManager();
            	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            		// Set before the popup opens, because the result tasks read it later to pick
            		// the side.
            		doingleft = true;
            		showAddPhotoPopup();
            	}
            }
		});
		
		ImageView rightPhoto = (ImageView) v.findViewById(R.id.right_photo);
        rightPhoto.setClickable(true);
        rightPhoto.setOnClickListener (new OnClickListener() {
			
            public void onClick(View v) {
            	PackageManager pm = getActivity().getPackageManager();
            	if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            		doingleft = false;
            		showAddPhotoPopup();
            	}
            }
		});
        
        didDoubleVote = false;

		return v;
	}
	
	 @Override
	    public void onResume() {
	    	super.onResume();
	    }
	 
	    /**
	     * Sets an error on each field the validator flagged. Because setError replaces the message
	     * already shown, the last matching check wins for each field, so a later length or
	     * character error on an answer overwrites the equal-answers message there.
	     */
	    private void mapInvalidQuestionInformationToUi(final QuestionValidationResults questionValidationResults, final EditText pollQuestionContent, final EditText leftAnswerContent, final EditText rightAnswerContent) {
	        // question issues
	        doQuestionValidation(questionValidationResults, pollQuestionContent);

	        // answer issues
	        if (questionValidationResults.isEqualAnswersIssue()) {
	            leftAnswerContent.setError(getString(R.string.com_valvoza_invalid_question_answers_same));
	            rightAnswerContent.setError(getString(R.string.com_valvoza_invalid_question_answers_same));
	        }

	        // left answer issues
	        doOneAnswerValidation(questionValidationResults.getLeftAnswerValidationResults(), leftAnswerContent);

	        // right answer issues
	        doOneAnswerValidation(questionValidationResults.getRightAnswerValidationResults(), rightAnswerContent);
	    }
	 
	 /**
	  * Checks run in the order too short, too long, bad characters; a question that is both too
	  * long and has bad characters shows only the bad-characters message.
	  */
	 private void doQuestionValidation(final QuestionValidationResults questionValidationResults, final EditText pollQuestionContent) {
	        // top level question issues
	        final LengthIssue questionContentLengthIssue = questionValidationResults.getQuestionContentLengthIssue();
	        if (LengthIssue.tooShort.equals(questionContentLengthIssue)) {
	            pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_too_short));
	        }
	        if (LengthIssue.tooLong.equals(questionContentLengthIssue)) {
	            pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_too_long));
	        }
	        if (questionValidationResults.isInvalidQuestionCharacters()) {
	            pollQuestionContent.setError(getString(R.string.com_valvoza_invalid_question_text_bad_characters));
	        }
	    }

	    /**
	     * Uses the same last-wins order as doQuestionValidation, applied to a single answer field.
	     */
	    private void doOneAnswerValidation(final AnswerValidationResults answerValidationResults, final EditText answerContent) {
	        final LengthIssue lengthIssue = answerValidationResults.getLengthIssue();
	        if (LengthIssue.tooShort.equals(lengthIssue)) {
	            answerContent.setError(getString(R.string.com_valvoza_invalid_question_answer_too_short));
	        }
	        if (LengthIssue.tooLong.equals(lengthIssue)) {
	            answerContent.setError(getString(R.string.com_valvoza_invalid_question_text_too_long));
	        }
	        if (answerValidationResults.isInvalidCharacters()) {
	            answerContent.setError(getString(R.string.com_valvoza_invalid_question_answer_bad_characters));
	        }
	    }
	
	/**
	 * Builds the submit payload, sending numeric-looking fields as strings; if a JSONException
	 * occurs, it logs the error and returns null.
	 */
	private JSONObject buildPollQuestion(String pollQuestionContent, String leftAnswerContent, String rightAnswerContent, String source_url) {
		try {
			JSONObject pollQuestion = new JSONObject();
			
			pollQuestion.put("id", "0");
			pollQuestion.put("question", pollQuestionContent);
			pollQuestion.put("left_answer", leftAnswerContent);
			pollQuestion.put("right_answer", rightAnswerContent);
            // For photo polls, the typed answers are replaced with fixed labels, but the "answer"
            // field below still takes the typed left text.
            if ("Photo".equals(pollType)) {
            	pollQuestion.put("left_answer", "LeftPhoto");
            	pollQuestion.put("right_answer", "RightPhoto");
            }
			pollQuestion.put("type", pollType);
			pollQuestion.put("source_url", source_url);
			pollQuestion.put("reasker_id", "0");
			pollQuestion.put("upvotes", "0");
			pollQuestion.put("downvotes", "0");
			pollQuestion.put("open", "1");
			pollQuestion.put("answer", leftAnswerContent);
			pollQuestion.put("comment_count", "7000");
			// Holds a bare file name such as "leftphoto.png", or an empty string when no photo was
			// chosen for that side.
			pollQuestion.put("left_image_url", leftFileName);
			pollQuestion.put("right_image_url", rightFileName);
			pollQuestion.put("census", census);
			
			return pollQuestion;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Unable to build possible poll question!", e);
		}
		
		return null;
	}
	
	/**
	 * Request code 0 is the camera and 1 is the gallery, both started in showAddPhotoPopup;
	 * cancelled results and any other code are ignored. The camera has already written into the
	 * temp file, so its task takes no argument, while the gallery task receives a file path
	 * resolved by getPath.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {  //picture came from the camera

                    dialog = ProgressDialog.show(getActivity(), "", "Processing photo... Please wait...", true);
                    (new PollEntryTabletFragment.ProcessPhotoTask()).execute();
                }

                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {  //picture came from the gallery
                    Uri selectedImageUri = data.getData();
                    String selectedImagePath = getPath(selectedImageUri);
                    dialog = ProgressDialog.show(getActivity(), "", "Processing photo... Please wait...", true);
                    (new PollEntryTabletFragment.ProcessGalleryPhotoTask()).execute(selectedImagePath);
                }
                break;
        }
    }
	
	 /**
	  * Item 0 launches the camera with EXTRA_OUTPUT pointing at the temp file's content URI, and
	  * item 1 opens the image picker; the request codes used here must match the cases in
	  * onActivityResult.
	  */
	 private void showAddPhotoPopup() {
	        final CharSequence[] items = {"Take a Picture", "Select from Gallery"};

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("Pick Photo");
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                switch (item) {
	                    case 0:
	                        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
	                        cameraIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	                        startActivityForResult(cameraIntent, 0);
	                        break;
	                    case 1:
	                        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                        intent.setType("image/*");
	                        startActivityForResult(intent, 1);
	                        break;
	                }
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	
	 /**
	  * Wraps the temp file in a content URI through FileProvider; getUriForFile throws
	  * IllegalArgumentException when no provider configuration matches the authority and the path.
	  */
	 public Uri getTempUri() {
	        return FileProvider.getUriForFile(getActivity(), "com.valvoza.soh.provider", getTempFile());
	    }

	    /**
	     * Returns files/photos/temporary_holder.jpg in internal storage, creating the directory
	     * and an empty file when needed; it returns null whenever external storage is not in the
	     * MEDIA_MOUNTED state. An IOException from createNewFile is ignored, and the File is still
	     * returned.
	     */
	    private File getTempFile() {
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            File file = new File(new File(getActivity().getFilesDir(), "photos"), (TEMP_PHOTO_FILE));
	            file.getParentFile().mkdirs();
	            try {
	                file.createNewFile();
	            } catch (IOException e) {
	            }
	            return file;
	        } else return null;
	    }

	    /**
	     * Reads the camera picture from the temp file, corrects its orientation from the EXIF tag
	     * and saves it as a PNG for the chosen side; it returns "OK" on success, or null if
	     * nothing could be decoded.
	     */
	    private class ProcessPhotoTask extends AsyncTask<Void, Void, String> {
	        protected String doInBackground(Void... params) {
	            Log.d("PollEntryTabletFragment", "selecting camera image was ok");
	            final File file;
	            file = getTempFile();
	            Bitmap bmp = null;
	            try {
	                File f = new File(Uri.fromFile(getTempFile()).getPath());
	                ExifInterface exif = new ExifInterface(f.getPath());
	                // Only the three rotate values are handled; any other value, including -1 for
	                // a missing tag, leaves the picture unrotated.
	                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	                System.out.println("rotation is " + rotation);
	                boolean rotated = false;
	                final Matrix matrix = new Matrix();
	                if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
	                    Log.v("ProfileActivity", "rotating 90");
	                    rotated = true;
	                    matrix.postRotate(90);
	                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
	                    Log.v("ProfileActivity", "rotating 180");
	                    rotated = true;
	                    matrix.postRotate(180);
	                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
	                    Log.v("ProfileActivity", "rotating 270");
	                    rotated = true;
	                    matrix.postRotate(270);
	                }
	                // Only a rotated picture goes through SohService.getResizedBitmap(b, 300)
	                // before rotating; an unrotated one is kept exactly as decoded.
	                if (rotated) {
	                    Bitmap b = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(file));
	                    b = SohService.getResizedBitmap(b, 300);
	                    // The rotation matrix is applied with filtering to build a new bitmap, and
	                    // the intermediate b is recycled right after.
	                    bmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	                    b.recycle();
	                } else {
	                    bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.fromFile(file));
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            // Nothing decoded: no file is written and the side keeps what it had.
	            if (bmp == null) return null;
	            // Files are saved in files/photos/ under one fixed name per side, so picking again
	            // for the same side overwrites the earlier file; only the bare name is kept in the
	            // static field for the payload.
	            String filename = getActivity().getFilesDir() + "/photos/";
	            if (doingleft) {
	                filename = filename + "leftphoto.png";
	                leftFileName = "leftphoto.png";
	            } else {
	                filename = filename + "rightphoto.png";
	                rightFileName = "rightphoto.png";
	            }
	            try {
	                FileOutputStream out = new FileOutputStream(filename);
	                // PNG is lossless, so the quality value 90 has no effect on the output.
	                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
	                out.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            bmp.recycle();
	            return "OK";
	        }

	        /**
	         * On success, reloads the saved file through ShowOfHands.decodeSampleImage with 150
	         * and 150 and shows it on the tile chosen by doingleft; on failure, it only dismisses
	         * the dialog.
	         */
	        protected void onPostExecute(String result) {
	            if (result == null) {
	                dialog.dismiss();
	                return;
	            }
	            ImageView left = (ImageView) getActivity().findViewById(R.id.left_photo);
	            ImageView right = (ImageView) getActivity().findViewById(R.id.right_photo);
	            String filename = null;
	            if (doingleft) {
	                filename = leftFileName;
	            } else {
	                filename = rightFileName;
	            }
	            Log.d("PollEntryActivity", "file name is " + filename);
	            Bitmap b = ShowOfHands.decodeSampleImage(new File(new File(getActivity().getFilesDir(), "photos"), filename), 150, 150);
	            if (doingleft) {
	                left.setImageBitmap(b);
	            } else {
	                right.setImageBitmap(b);
	            }
	            dialog.dismiss();
	            super.onPostExecute(result);
	        }
	    }

	    /**
	     * Follows the same steps as ProcessPhotoTask, but decodes from the path that getPath
	     * returned instead of from the temp file.
	     */
	    private class ProcessGalleryPhotoTask extends AsyncTask<String, Void, String> {
	        protected String doInBackground(String... params) {
	            Log.d("PollEntryActivity", "selecting camera image was ok " + params[0]);
	            // Called only so that files/photos exists before the PNG is written into it; the
	            // returned File is not used.
	            getTempFile();
	            Bitmap bmp = null;
	            try {
	                // A null or unreadable path throws here; the catch leaves bmp null, so the
	                // task returns null and only the dialog is dismissed.
	                ExifInterface exif = new ExifInterface(params[0]);
	                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	                System.out.println("rotation is " + rotation);
	                boolean rotated = false;
	                final Matrix matrix = new Matrix();
	                if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
	                    Log.v("ProfileActivity", "rotating 90");
	                    rotated = true;
	                    matrix.postRotate(90);
	                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
	                    Log.v("ProfileActivity", "rotating 180");
	                    rotated = true;
	                    matrix.postRotate(180);
	                } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
	                    Log.v("ProfileActivity", "rotating 270");
	                    rotated = true;
	                    matrix.postRotate(270);
	                }
	                if (rotated) {
	                    Bitmap b = BitmapFactory.decodeFile(params[0]);
	                    b = SohService.getResizedBitmap(b, 300);
	                    bmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	                    b.recycle();
	                } else {
	                    bmp = BitmapFactory.decodeFile(params[0]);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            // As in the camera task, nothing is written and the side's stored name stays as it
	            // was when decoding failed.
	            if (bmp == null) return null;
	            String filename = getActivity().getFilesDir() + "/photos/";
	            if (doingleft) {
	                filename = filename + "leftphoto.png";
	                leftFileName = "leftphoto.png";
	            } else {
	                filename = filename + "rightphoto.png";
	                rightFileName = "rightphoto.png";
	            }
	            try {
	                FileOutputStream out = new FileOutputStream(filename);
	                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
	                out.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            bmp.recycle();
	            return "OK";
	        }

	        /**
	         * Mirrors the camera task: it dismisses the dialog in both cases and shows the
	         * thumbnail only on success.
	         */
	        protected void onPostExecute(String result) {
	            if (result == null) {
	                dialog.dismiss();
	                return;
	            }
	            ImageView left = (ImageView) getActivity().findViewById(R.id.left_photo);
	            ImageView right = (ImageView) getActivity().findViewById(R.id.right_photo);
	            String filename = null;
	            if (doingleft) {
	                filename = leftFileName;
	            } else {
	                filename = rightFileName;
	            }
	            Log.d("PollEntryActivity", "file name is " + filename);
	            Bitmap b = ShowOfHands.decodeSampleImage(new File(new File(getActivity().getFilesDir(), "photos"), filename), 150, 150);
	            if (doingleft) {
	                left.setImageBitmap(b);
	            } else {
	                right.setImageBitmap(b);
	            }
	            dialog.dismiss();
	            super.onPostExecute(result);
	        }
	    }
	    
	    
	/**
	 * Returns the first row's DATA column when the resolver returns a cursor, and the URI's own
	 * path otherwise; if the provider lacks that column, getColumnIndexOrThrow throws
	 * IllegalArgumentException.
	 */
	public String getPath(Uri uri) {
        // just some safety built in 
        if( uri == null ) {
            return null;
        }
        // try to retrieve the image from the media store first
        // this will only work for images selected from gallery
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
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
	 * Passes the question and the activity to SubmitPollService.run on a worker thread, then hands
	 * the JSON reply to onPostExecute on the UI thread.
	 */
	private class SubmitPollQuestionTask extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			final JSONObject jsonObject = params[0];
			SubmitPollService sqs = new SubmitPollService();

			return sqs.run(jsonObject, getActivity());
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
			// The progress dialog is dismissed without regard to errors. A null result is a failed
			// submission and keeps the user here.
			dialog.dismiss();
			} catch(Exception e) {}
			if (result == null) {
				ShowOfHands.showGenericAlert("Error submitting poll information.  Please try again", getActivity());
				return;
			}
			// On success, shows a confirmation alert and leaves this screen through the activity's
			// back handling.
			ShowOfHands.showGenericAlert("Poll Posted!", getActivity());
			getActivity().onBackPressed();
		}
	}
	
	/**
	 * Maps each menu position to the census key sent with the question; for example, position 8,
	 * "Parents Only", stores "Parents". The positions must stay aligned with the items array, and
	 * the keys with the checks in updateAudienceButton.
	 */
	private void showCensusPopup() {
        final CharSequence[] items = {"All", "Women", "Men", "Democrats", "Independents", "Republicans", "iOS", "Android", "Parents Only"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick Target");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                    	census = "None";
                        break;
                    case 1:
                    	census = "Female";
                        break;
                    case 2:
                    	census = "Male";
                        break;
                    case 3:
                    	census = "Democrat";
                        break;
                    case 4:
                    	census = "Independent";
                        break;
                    case 5:
                    	census = "Republican";
                        break;
                    case 6:
	                    census = "iOS";
	                    break;
	                case 7:
	                    census = "Android";
	                    break;
	                case 8:
                    	census = "Parents";
                        break;
                }
                // Runs after every choice, so the label is refreshed even when the same target is
                // picked again.
                updateAudienceButton();
            }
        });
        builder.create().show();
    }
	
	/**
	 * The if blocks are not chained with else, but census can equal at most one of these strings,
	 * so only one label is set. "None" uses the profile's count, and every other key reads the
	 * same-named lowercase count from the "target" object; for example, "Democrat" reads
	 * "democrat" and shows "Audience: Democrat 12 Followers" for 12, while a missing key shows 0
	 * because optInt defaults to 0.
	 */
	private void updateAudienceButton() {
		Button b = (Button) getActivity().findViewById(R.id.audience_button);
    	if("None".equals(census)) {
    		b.setText("Audience: All " + up.followerCount + " Followers");
    	} if("Female".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("female") + " Followers");
    	} if("Male".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("male") + " Followers");
    	} if("Democrat".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("democrat") + " Followers");
    	} if("Independent".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("independent") + " Followers");
    	} if("Republican".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("republican") + " Followers");
    	} if("iOS".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("ios") + " Followers");
    	} if("Android".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("android") + " Followers");
    	} if("Parents".equals(census)) {
    		b.setText("Audience: " + census + " " + targetData.optJSONObject("target").optInt("parents") + " Followers");
    	}
	}
	
}
