/*
 * Collects a screen name, year of birth and zip code and checks them with SohService on a
 * background thread. The result then either raises a failure dialog or opens
 * ChangePasswordTabletActivity carrying the three values. onCreate wires the title bar's right
 * button to validate. validate reads the fields and starts an AsyncTask: its background step makes
 * the service call, and its onPostExecute acts on the answer on the main thread. Dialogs are built
 * lazily by onCreateDialog from the int ids passed to showDialog.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.service.SohService;

public class LostPasswordTabletActivity extends Activity {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog's switch, so each id must stay
	 * distinct within this activity.
	 */
	static final int DIALOG_SERVER_ERROR_ID = 0;
	static final int DIALOG_CREDS_FAILED_ID = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView and filled by
        // setFeatureInt after it, or the window rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.profile_lost_password_tablet);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
		TextView pagetitle = (TextView) findViewById(R.id.page_title);
		pagetitle.setText("");
		
		// Connect up reset button
        ImageView resetbutton = (ImageView)findViewById(R.id.right_button);
        resetbutton.setImageResource(R.drawable.en_reset_button);
        resetbutton.setClickable(true);
        resetbutton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				validate();
			}
		});
    }
    
    /**
	 * Checks the lost password credentials and opens the change password screen
	 */
	public void validate()
	{
	    // hide the keyboard
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		// The fields are read once per click, so the background task works on a snapshot taken
		// before it starts.
		EditText screenNameEdit = (EditText)findViewById(R.id.screenNameEdit);
		EditText yobEdit = (EditText)findViewById(R.id.yearofbirthEdit);
		EditText zipcodeEdit = (EditText)findViewById(R.id.zipcodeEdit);
		
		String screenName = screenNameEdit.getText().toString();
		String yob = yobEdit.getText().toString();
		String zip = zipcodeEdit.getText().toString();
		
		// The server check runs in the background, the screen changes after it.
		new AsyncTask<Void, Void, Boolean>() {
		protected Boolean doInBackground(Void... v) {
		// Runs off the main thread, so only the captured strings are used here and no views are
		// touched.
		return SohService.checkLostPasswordCreds(screenName, yob, zip);
		}
		protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the main thread, which is what allows showDialog and startActivity
		// here.
		if(!result)
		{
			showDialog(DIALOG_CREDS_FAILED_ID);
		}
		else
		{
			Intent intent = new Intent(getApplicationContext(), ChangePasswordTabletActivity.class);
			// Any screen reading these extras must use the same key strings: "screenName", "yob"
			// and "zip".
			intent.putExtra("screenName", screenName);
			intent.putExtra("yob", yob);
			intent.putExtra("zip", zip);
			startActivity(intent);
		}
		}
		}.execute();
	}
    
	/**
	 * The legacy showDialog API calls this only the first time an id is shown and reuses the
	 * dialog afterwards. An unknown id returns null.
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
		case DIALOG_CREDS_FAILED_ID:
			// The dialog is not cancelable, so the Ok button is the only way to close it. An empty
			// click handler still dismisses it.
			builder.setMessage("Screen Name, Year of Birth, Zip code combo not recognized.  Please contact support@company.example if you continue to have problems.")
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
}
