/*
 * Converts a guest account into a named account from the screen name and password typed on this
 * screen. The finish button runs validate, which checks both fields locally and then starts
 * CheckScreenNameTask. If the name is free, ConvertGuestProfileServerTask updates the guest
 * profile on the server; if it is taken, ValidScreenNamePassCheckTask tries the pair as a login.
 * Both follow-up tasks merge the server's JSON reply into the stored UserProfile and set the
 * application's poll reload flag. Failures appear as managed dialogs chosen by the DIALOG_ ids,
 * shown only while the static active flag is set.
 */
package com.valvoza.soh.activity.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class GuestSignupActivity extends AppCompatActivity {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each id maps to one alert
	 * message.
	 */
	static final int DIALOG_PASSWORD_INVALID_ID = 0;
	static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
	static final int DIALOG_SCREENNAME_INVALID_ID = 2;
	static final int DIALOG_SCREENNAME_TAKEN_ID = 3;
	static final int DIALOG_SERVER_ERROR_ID = 4;
	static final int DIALOG_INCORRECT_PASSWORD_ID = 5;

	/**
	 * Static, so every instance of this activity shares it; it is true between onStart and onStop,
	 * and the task callbacks check it before showing a dialog or toast.
	 */
	static boolean active = false;

	/**
	 * Set by validate and read later by the background tasks, so they always use the values from
	 * the most recent finish tap.
	 */
	String newpassword;
	String newScreenName;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("guestsignup", "signing up");

		setContentView(R.layout.activity_guest_signup);

		TextView page_title_textview = findViewById(R.id.page_title);
		page_title_textview.setText("SIGNUP");

		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.getUserProfile();
		sdp.close();

		ImageView finishButton = findViewById(R.id.right_button);
		finishButton.setImageResource(R.drawable.en_finish_button);
		finishButton.setClickable(true);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validate();
			}
		});

		// Opens LostPasswordActivity on top of this screen, which stays on the back stack.
		ImageView resetPasswordButton = findViewById(R.id.reset_password_button);
		resetPasswordButton.setClickable(true);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchLostPasssword = new Intent(getApplicationContext(), LostPasswordActivity.class);
				startActivity(launchLostPasssword);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	public void validate() {
		// Hides the soft keyboard before any validation dialog or server result appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		EditText screenNameEdittext = findViewById(R.id.screenNameEdit);
		newScreenName = screenNameEdittext.getText().toString();

		EditText passwordEdittext = findViewById(R.id.passwordEdit);
		newpassword = passwordEdittext.getText().toString();

		// The password must be 6 to 12 characters inclusive, with no character rules: "abc12" (5)
		// is rejected and "abc123" (6) passes.
		if(newpassword == null || newpassword.length() < 6 || newpassword.length() > 12) {
			showDialog(DIALOG_PASSWORD_INVALID_ID);
			return;
		}

		// The screen name must be ASCII letters and digits only, 3 to 15 characters: "bob_1" fails
		// the pattern, "ab" fails the length check and "bob1" passes. Because the password check
		// runs first, when both fields are invalid only the password dialog appears.
		if (!newScreenName.matches("^[A-Za-z0-9]+$")|| newScreenName.length() < 3 || newScreenName.length() > 15) {
			showDialog(DIALOG_SCREENNAME_INVALID_ID);
			return;
		}

		// The local checks have passed; the availability lookup runs off the UI thread, and its
		// result decides which follow-up task runs.
		new CheckScreenNameTask().execute(newScreenName);
	}

	/**
	 * The framework calls this on the first showDialog for an id and caches the built dialog for
	 * later calls with that id. Each dialog is non-cancelable, and its Ok button only dismisses
	 * it; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case DIALOG_PASSWORD_INVALID_ID:
				builder.setMessage("Password entered is not valid")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			case DIALOG_PROFILE_INVALID_ZIP_ID:
				builder.setMessage("Zip code entered not recognized")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			case DIALOG_SCREENNAME_INVALID_ID:
				builder.setMessage("Screen name entered needs to be between 3 and 15 alpha numeric characters")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			case DIALOG_SCREENNAME_TAKEN_ID:
				builder.setMessage("Screen name entered is already taken")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			case DIALOG_SERVER_ERROR_ID:
				builder.setMessage("There was a server error creating your profile. Please try again.")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			case DIALOG_INCORRECT_PASSWORD_ID:
				builder.setMessage("Incorrect password - please verify/change your password at www.pollapp.example or choose a different screen name")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

				alert = builder.create();
				break;
			default:
				break;
		}
		return alert;
	}

	private class CheckScreenNameTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			return SohService.screenNameIsAvailable(params[0]);
		}

		protected void onPostExecute(Boolean result) {
			// false means the name already exists, so the typed password is tried against that
			// account rather than reporting the name as taken.
			if (!result.booleanValue()) { // not available
				Log.v("FinishNewUserActivity", "screen name not available");
				// try validating account by screen name and password
				new ValidScreenNamePassCheckTask().execute(newScreenName, newpassword);
				return;
			}
			// screen name and password are fine. try updating account with
			// those values
			new ConvertGuestProfileServerTask().execute(newScreenName, newpassword);
		}

	}

	/**
	 * doInBackground ignores its params and reads newScreenName and newpassword from the activity
	 * fields.
	 */
	private class ConvertGuestProfileServerTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return SohService.updateGuestProfileOnServer(newScreenName, newpassword);
		}

		protected void onPostExecute(JSONObject result) {
			// A null reply is treated as a server failure, and nothing is saved locally.
			if (result == null) {
				if (active) {
					showDialog(DIALOG_SERVER_ERROR_ID);
				}
				return;
			}

			// Overlays the server JSON onto the stored profile, marks it as having a password, and
			// writes it back before closing the provider.
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			UserProfile up = sdp.getUserProfile();
			up.loadDataFromServer(result);
			up.hasPassword = true;
			sdp.saveUserProfile(up);
			sdp.close();

			Log.d("GuestSignupActivity", "making Toast");
			if (active) {
				Toast.makeText(GuestSignupActivity.this, "Account Updated", Toast.LENGTH_SHORT).show();
			}

			((GlobalState) getApplication()).shouldReloadPolls = true;
			// On success the user moves on to the terms screen; this activity is not finished
			// here.
			Intent launchMain = new Intent(GuestSignupActivity.this, TermsConditionsActivity.class);
			startActivity(launchMain);
		}

	}

	/**
	 * A null reply from the name and password check means the pair was rejected, which leads to
	 * the incorrect-password dialog.
	 */
	private class ValidScreenNamePassCheckTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			return SohService.validScreenNamePassword(newScreenName, newpassword, GuestSignupActivity.this);
		}

		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				if (active) {
					showDialog(DIALOG_INCORRECT_PASSWORD_ID);
				}
				return;
			}
			// Performs the same local merge as the conversion path, but afterwards this activity
			// finishes instead of opening the terms screen.
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			UserProfile up = sdp.getUserProfile();
			up.loadDataFromServer(result);
			up.hasPassword = true;
			sdp.saveUserProfile(up);
			sdp.close();

			if (active) {
				Toast.makeText(GuestSignupActivity.this, "Account Updated", Toast.LENGTH_SHORT).show();
			}

			((GlobalState) getApplication()).shouldReloadPolls = true;
			finish();
		}
	}
}
