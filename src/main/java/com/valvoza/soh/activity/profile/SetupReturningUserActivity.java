/*
 * Signs in a returning user by sending the screen name and password to the service. A non-null
 * JSON profile is merged into the locally stored user profile, which is saved before the app
 * returns to its main activity. A null result shows an authentication alert and leaves the user on
 * the form. The login button calls validate, the reset button opens the lost password screen, and
 * alerts go through managed dialog ids.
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
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class SetupReturningUserActivity extends Activity 
{
	/**
	 * These ids are passed to showDialog, and each must match a case in onCreateDialog; an
	 * unmatched id gets a null dialog.
	 */
	static final int DIALOG_SERVER_ERROR_ID = 0;
	static final int DIALOG_AUTH_FAILED_ID = 1;
	static final int DIALOG_SCREENNAME_INVALID_ID = 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       	setContentView(R.layout.setupreturninguserprofile);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
        
        TextView pageTitle = (TextView) findViewById(R.id.page_title);
        pageTitle.setText("");
        
        //load user profile
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
    	sdp.getUserProfile();
    	sdp.close();
    	
    	//login button validates screen name and password
       	ImageView loginbutton = (ImageView) findViewById(R.id.right_button);
       	loginbutton.setClickable(true);
       	// The header's right button is reused as the login button by swapping in the login image.
       	loginbutton.setImageResource(R.drawable.en_login_button);
       	loginbutton.setOnClickListener(
                new OnClickListener() 
                {
       		public void onClick(View arg0) 
       		{
       			validate();
			}
		});
       	
        //listener for reset password buton
       	ImageView resetButton = (ImageView) findViewById(R.id.reset_password_button);
       	resetButton.setClickable(true);
       	resetButton.setOnClickListener(
                new OnClickListener() 
                {
       		public void onClick(View arg0) 
       		{
       			Intent i = new Intent(getApplicationContext(),LostPasswordActivity.class);
				startActivity(i);
			}
		});
    }
    
    //Validate the entered screen name and password
	public void validate()
	{
		// Hides the soft keyboard before the check so it does not cover the resulting alert.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		EditText screenNameEdit = (EditText) findViewById(R.id.screenNameEdit);
		EditText passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		
		String screenName = screenNameEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		//validate user
		JSONObject profile = SohService.validScreenNamePassword(screenName, password, this);

		// Any null result is treated as a failed sign-in, whatever the cause, and only this one
		// alert is shown for it.
		if (profile == null)
		{
			showDialog(DIALOG_AUTH_FAILED_ID);
		}
		else
		{
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
			// Reads the stored profile again at this point, so the server data is merged into the
			// currently saved copy.
			UserProfile up = sdp.getUserProfile();
			up.loadDataFromServer(profile);
			// This runs after loadDataFromServer, so the name the user typed overrides any screen
			// name the server data wrote. The profile is marked as having a password before it is
			// saved.
			up.screenName = screenName;
	    	up.hasPassword = true;
	    	sdp.saveUserProfile(up);
	    	sdp.close();
	    	
			//return to the main activity
			Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
			// If the main activity is already in the task, every activity above it, including
			// these setup screens, is finished, so back does not return to the login form.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
  	@Override
   	protected Dialog onCreateDialog(int id) 
  	{
   		// Android builds each id's dialog once and reuses it. None of these alerts can be
   		// cancelled, so only the Ok button, which just dismisses the alert, closes it.
   		Dialog dialog = null;
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		switch(id) 
   		{
   			case DIALOG_SCREENNAME_INVALID_ID:
   				builder.setMessage("Screen name entered needs to be between 4 and 12 alpha numeric characters")
   				.setCancelable(false)
   				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
 				{
 					public void onClick(DialogInterface dialog, int id) 
 					{
 					}
 				});
   				dialog = builder.create();
   				break;
   				
			case DIALOG_AUTH_FAILED_ID:
	   			builder.setMessage("Screen Name / Password not recognized")
	   			.setCancelable(false)
	   			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
  				{
  					public void onClick(DialogInterface dialog, int id) 
  					{
  					}
  				});
	   			dialog = builder.create();
	   			break;
	   			
   			case DIALOG_SERVER_ERROR_ID:
   	   			builder.setMessage("Server Error.  Please try again or contact Show Of Hands")
   	   			.setCancelable(false)
   	   			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int id) 
   					{
   					}
   				});
   				dialog = builder.create();
   				break;
   		}

   		return dialog;
   	}
}
