/*
 * Asks for a zip code and resolves it to state data through SohService. An unrecognized zip shows
 * an alert dialog. Otherwise the flow continues to FinishNewUserTabletActivity with the zip and
 * state code as extras. The continue button in the title bar triggers validate.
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

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.service.SohService;

import java.util.Map;

public class SetupNewUserTabletActivity extends Activity {

	/**
	 * The only dialog id this activity handles in onCreateDialog.
	 */
	static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setupnewuserprofile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.getUserProfile();
		sdp.close();
		
		
		ImageView continuebutton = (ImageView)findViewById(R.id.right_button);
	    continuebutton.setClickable(true);
	    continuebutton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	validate();
	        }
	    });
		
	}
    
    /**
	 * Checks the zip code and continues to the finish screen
	 */
	public void validate()
	{
		// hide the keyboard
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		EditText zipCode = (EditText)findViewById(R.id.zipCodeEdit);
	    String zipCodeString = zipCode.getText().toString();
		// A null map means the zip was not recognized. A non-null map is read only for its
		// "stateCode" entry.
		Map<String, String> stateInfo = SohService.getStateForZip(zipCodeString);
		if(stateInfo == null){
			// Throw alert message saying invalid zip code
			showDialog(DIALOG_PROFILE_INVALID_ZIP_ID);
		} else{
			Intent i = new Intent(this, FinishNewUserTabletActivity.class);
			// Reads the field again; nothing changes it between the two reads, so this is the same
			// text as zipCodeString.
			i.putExtra("zip", zipCode.getText().toString());
			// If the map has no "stateCode" key, get returns null and the extra is stored as null.
			i.putExtra("statecode", stateInfo.get("stateCode"));
			startActivity(i);
		}
	}
	
	/**
	 * Built once per id by the legacy dialog API and reused on later showDialog calls. Unknown ids
	 * return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DIALOG_PROFILE_INVALID_ZIP_ID:
			builder.setMessage("Zip code entered not recognized")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                // do nothing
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
	
    
}//END SetupNewUserTabletActivity
