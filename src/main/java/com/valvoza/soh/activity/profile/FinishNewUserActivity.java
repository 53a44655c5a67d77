/*
 * Completes first-time setup after a zip code has been chosen. If the screen name is left empty,
 * validate registers a guest profile tied to the device's ANDROID_ID. Otherwise it checks password
 * length and screen-name format, then either signs in to an existing account whose name is taken
 * or creates a new one with the zip and state codes from the intent. On every success path the
 * server's JSON is copied into the locally stored UserProfile through SohDataProvider, the profile
 * is marked as having a password, and the main activity opens with CLEAR_TOP. Failures show one of
 * the dialogs built in onCreateDialog.
 */
package com.valvoza.soh.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class FinishNewUserActivity extends Activity {
	
	/**
	 * Both are read from the launching intent in onCreate and stay null if it carries no extras.
	 */
	String zipCode;
	String stateCode;
	
	static final int DIALOG_PASSWORD_INVALID_ID = 0;
    static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
    static final int DIALOG_SCREENNAME_INVALID_ID = 2;
    static final int DIALOG_SCREENNAME_TAKEN_ID = 3;
    static final int DIALOG_SERVER_ERROR_ID = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.finishnewuserprofile);
	   
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
	    
	    // Set Titles
	    TextView toptitle_title = (TextView) findViewById(R.id.page_title);
	    toptitle_title.setText("SCREEN NAME");
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	zipCode = extras.getString("zip");
	    	stateCode = extras.getString("statecode");
	    }
	
		// Opens the profile store, reads the profile and closes the store again; the returned
		// profile is not kept.
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.getUserProfile();
		sdp.close();
		  
		// Finish button in top bar
	    ImageView cpbutton = (ImageView) findViewById(R.id.right_button);
	    cpbutton.setImageResource(R.drawable.en_finish_button);
		cpbutton.setClickable(true);
		
		cpbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			   validate();
			}
		}); 
	}
	
	public void validate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		EditText screenName = (EditText)findViewById(R.id.screenNameEdit) ;
		String newScreenName = screenName.getText().toString();

		JSONObject screenNameData  = null;
		
		// An empty screen name selects the guest path, which runs before any password check, so
		// the password field is ignored here.
		if(newScreenName != null  && newScreenName.length() < 1)
		{
			// create a guest profile on server.
			// set data on sdp.
			
			String android_id = Secure.getString(getContentResolver(),Secure.ANDROID_ID); 
			// A blocking call on the UI thread; the guest profile is tied to this device's
			// ANDROID_ID and the zip code from the intent.
			JSONObject profileData  = SohService.createGuestProfileOnServer(android_id,zipCode, this);
			
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			UserProfile up = sdp.getUserProfile();
			up.loadDataFromServer(profileData);
			// Marked true even though no password was entered on this path.
			up.hasPassword = true; // pretend this is true
			sdp.saveUserProfile(up);
			sdp.close();
			
			Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// finish() removes this screen so back cannot return to it.
			finish();
			return;
		}
		
		EditText password = (EditText)findViewById(R.id.passwordEdit) ;
		String newpassword = password.getText().toString();		
		
		// The password must be 6 to 10 characters inclusive: "abcde" (5) and "abcdefghijk" (11)
		// are rejected, while "abcdef" passes.
		if(newpassword != null  && (newpassword.length() < 6 || newpassword.length() > 10))
		{
			showDialog(DIALOG_PASSWORD_INVALID_ID);
			return;
		} 
		
		// The name must be ASCII letters and digits only, 3 to 15 characters: "Bob42" passes, "ab"
		// fails on length and "bob_42" fails the pattern.
		if(newScreenName.matches("^[A-Za-z0-9]+$") && (newScreenName.length() >= 3 && newScreenName.length() <= 15)) {
			
			Log.v("FinishNewUserActivity","checking screen name availability");
			// A name that is not available may belong to this user, so the next step tries to sign
			// in with it rather than rejecting it outright.
			boolean screen_av = SohService.screenNameIsAvailable(newScreenName);
			if(!screen_av) {
				Log.v("FinishNewUserActivity","screen name not available");
				// some one has this screen name already. 
				screenNameData =  SohService.validScreenNamePassword(newScreenName, newpassword, this);
				
				if(screenNameData == null) {
					showDialog(DIALOG_SCREENNAME_TAKEN_ID);
					return;
				} 
				else {
					// store data.
					SohDataProvider sdp = new SohDataProvider(getBaseContext());
					UserProfile up = sdp.getUserProfile();
					// Server data replaces the local profile fields before the profile is saved.
					up.loadDataFromServer(screenNameData);
					up.hasPassword = true;
					sdp.saveUserProfile(up);
					sdp.close();
					
					Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			} else {
				// screen name is available. create profile on server.
				screenNameData = SohService.createProfileOnServer(newScreenName, newpassword, this.zipCode, this.stateCode, this);
				if(screenNameData == null) {
					showDialog(DIALOG_SERVER_ERROR_ID);
					return;
				} else {
					// saving data.
					SohDataProvider sdp = new SohDataProvider(getBaseContext());
					UserProfile up = sdp.getUserProfile();
					up.loadDataFromServer(screenNameData);
					up.hasPassword = true;
					sdp.saveUserProfile(up);
					sdp.close();
					
					Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		} else {
			// Reached when the name fails either the pattern or the length range.
			showDialog(DIALOG_SCREENNAME_INVALID_ID);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Maps dialog ids to messages; each dialog is built once per id and then reused by the
        // activity.
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        case DIALOG_PASSWORD_INVALID_ID:
            builder.setMessage("Password entered is not valid")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_PROFILE_INVALID_ZIP_ID:
            builder.setMessage("Zip code entered not recognized")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_SCREENNAME_INVALID_ID:
            builder.setMessage("Screen name entered needs to be between 3 and 15 alpha numeric characters")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_SCREENNAME_TAKEN_ID:
            builder.setMessage("Screen name entered is already taken")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_SERVER_ERROR_ID:
            builder.setMessage("There was a server error creating your profile. Please try again.")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        default:
            // An unknown id produces no dialog.
            dialog = null;
        }
        return dialog;
    }
}
