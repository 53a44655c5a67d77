/*
 * Signs in an existing user by screen name and password, or sends them to
 * LostPasswordTabletActivity through the reset button. validate asks SohService for the user's
 * profile as JSON. A null answer raises the auth-failed dialog. Otherwise the local profile is
 * filled from the JSON, given the typed screen name, marked as having a password and saved. The
 * app's root activity is then started with CLEAR_TOP. Dialog creation follows the same lazy,
 * id-keyed pattern as the other setup screens.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class SetupReturningUserTabletActivity extends Activity {

	static final int DIALOG_SERVER_ERROR_ID = 0;
	static final int DIALOG_AUTH_FAILED_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The title feature is requested before this call and set with setFeatureInt after it, as
		// the window requires.
		setContentView(R.layout.setupreturninguserprofile_tablet);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.getUserProfile();
		sdp.close();
		
		TextView pagetitle = (TextView) findViewById(R.id.page_title);
		pagetitle.setText("");
		
		// Connect up log in button
        ImageView loginbutton = (ImageView)findViewById(R.id.right_button);
        loginbutton.setClickable(true);
        loginbutton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				validate();
			}
		});
        
     // Connect up reset password button
        ImageView resetButton = (ImageView)findViewById(R.id.reset_password_button);
        resetButton.setClickable(true);
        resetButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The lost-password screen is launched on top of this one, so Back returns here.
				Intent intent = new Intent(getApplicationContext(), LostPasswordTabletActivity.class);
				startActivity(intent);
			}
		});
	}
    
    /**
	 * ValidatePassword
	 */
	public void validate()
	{
		// hide the keyboard
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		EditText screenNameEdit = (EditText)findViewById(R.id.screenNameEdit);
		EditText passwordEdit = (EditText)findViewById(R.id.passwordEdit);
		
		String screenName = screenNameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		// Passes this activity as the context argument. A null result means the credentials were
		// not accepted.
		JSONObject profile = SohService.validScreenNamePassword(screenName, password, this);
		
		if(profile == null)
		{
			showDialog(DIALOG_AUTH_FAILED_ID);
		}
		else
		{
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			UserProfile up = sdp.getUserProfile();
			// The screen name is assigned after loading the server data, so the typed name wins
			// over any value the JSON sets.
			up.loadDataFromServer(profile);
			up.screenName = screenName;
			up.hasPassword = true;
			// Saved before the next activity starts, so that screen reads the updated profile.
			sdp.saveUserProfile(up);
			sdp.close();
			Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
			// With CLEAR_TOP, if the target activity is already in the task, the activities above
			// it are finished, including these setup screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Called only on the first showDialog for each id, and the dialog is reused later. Both
	 * dialogs close only through their Ok button.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DIALOG_SERVER_ERROR_ID:
			builder.setMessage("Server Error.  Please try again or contact Show Of Hands")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // do nothing
			           }
			       });
			dialog = builder.create();
			break;
		case DIALOG_AUTH_FAILED_ID:
			builder.setMessage("Screen Name / Password not recognized")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           }
			       });
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
    	}
		return dialog;
	}
    
}//END SetupReturningUserTabletActivity
