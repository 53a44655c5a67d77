/*
 * Lets a user who already has a local profile choose a screen name and password. onCreate loads
 * the stored profile into a field, pre-fills its screen name, and wires the title-bar button to
 * validate. validate checks password length and then name format. A name that is the current one,
 * or is free, is claimed by sending the password with the profile's uid; any other name is treated
 * as a sign-in to that account. Either outcome saves the local profile and opens the main
 * activity.
 */
package com.valvoza.soh.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class FinishProfileActivity extends Activity {
	
	/**
	 * The profile as read in onCreate; validate compares against its screen name and uses its uid,
	 * while the save steps read a fresh copy from the store.
	 */
	UserProfile up;
	String zipCode;
	String stateCode;
	
	static final int DIALOG_PASSWORD_INVALID_ID = 0;
  static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
  static final int DIALOG_SCREENNAME_INVALID_ID = 2;
  static final int DIALOG_SCREENNAME_TAKEN_ID = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.finishnewuserprofile);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
	   
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		this.up = sdp.getUserProfile();
		sdp.close();
		
		// Only a non-empty name is pre-filled, so validate can recognise that the user kept the
		// current name.
		if(up.screenName != null && up.screenName.length() > 0) {
			EditText sn = (EditText)findViewById(R.id.screenNameEdit) ;
			sn.setText(up.screenName);
		}
		  
		// Finish button in top bar
    ImageView cpbutton = (ImageView) findViewById(R.id.right_button);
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
		
		EditText password = (EditText)findViewById(R.id.passwordEdit) ;
		String newpassword = password.getText().toString();		
		
		// The password is checked first and must be 6 to 10 characters inclusive, so a 5- or
		// 11-character password stops here before the name is examined.
		if(newpassword != null  && (newpassword.length() < 6 || newpassword.length() > 10))
		{
			showDialog(DIALOG_PASSWORD_INVALID_ID);
			return;
		}
		
		EditText screenName = (EditText)findViewById(R.id.screenNameEdit) ;
		String newScreenName = screenName.getText().toString();	
		

		JSONObject screenNameData  = null;
		
		// The name must be ASCII letters and digits only, 3 to 15 characters: "Jane7" passes,
		// while "J7" and "jane 7" do not.
		if(newScreenName.matches("^[A-Za-z0-9]+$") && (newScreenName.length() >= 3 && newScreenName.length() <= 15)) {
			
			// Keeping the current name short-circuits the availability check, so the server is
			// asked only about a changed name.
			if(newScreenName.equals(this.up.screenName) || SohService.screenNameIsAvailable(newScreenName)) {
				// The uid is sent with hyphens removed and lowercased, so "AB12-CD34" becomes
				// "ab12cd34"; the call's result is not checked.
				SohService.setPasswordForProfile(newScreenName,up.uid.replaceAll("-","").toLowerCase(),newpassword);
				
				// set new screen name in DB
				SohDataProvider sdp = new SohDataProvider(getBaseContext());
				// This local variable shadows the field and holds a fresh copy from the store,
				// which is the copy that gets saved.
				UserProfile up = sdp.getUserProfile();
				up.screenName = newScreenName;
				up.hasPassword = true;
				sdp.saveUserProfile(up);
				sdp.close();
				
				Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// A taken name is treated as a sign-in: matching credentials return that account's
				// profile JSON, otherwise null.
				screenNameData =  SohService.validScreenNamePassword(newScreenName, newpassword, this);
				if(screenNameData == null) {
					showDialog(DIALOG_SCREENNAME_TAKEN_ID);
				} else { // we have profile data
					SohDataProvider sdp = new SohDataProvider(getBaseContext());
					UserProfile up = sdp.getUserProfile();
					up.loadDataFromServer(screenNameData);
					// The typed name is written after the server data is loaded, so it takes
					// precedence in the saved profile.
					up.screenName = newScreenName;
					up.hasPassword = true;
					sdp.saveUserProfile(up);
					sdp.close();
					
					Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			
		} else {
			showDialog(DIALOG_SCREENNAME_INVALID_ID);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id when showDialog first asks for it, then reused.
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
        default:
            // An unknown id gives null, so nothing is shown.
            dialog = null;
        }
        return dialog;
    }
}
