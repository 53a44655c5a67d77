/*
 * Collects a zip code for a new user and checks it through the service. If the service returns
 * state information, the zip and its state code are passed on to the finishing activity; otherwise
 * an alert is shown and the user stays on the form to retry. The continue button calls validate,
 * which uses the managed dialog id that onCreateDialog turns into an alert.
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
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.service.SohService;

import java.util.Map;

public class SetupNewUserActivity extends Activity 
{
	static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.setupnewuserprofile);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
        
        //load user profile
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
    	sdp.getUserProfile();
    	sdp.close();
    	
    	//continue button validates the entered zip code
       	ImageView continuebutton = (ImageView) findViewById(R.id.right_button);
       	continuebutton.setClickable(true);
       	continuebutton.setOnClickListener(
                new OnClickListener() 
                {
       		public void onClick(View arg0) 
       		{
       			validate();
			}
		});
    }

    //Validate the entered zip code and continue with its state
	public void validate()
	{
		// Hides the soft keyboard so it does not cover the alert or stay open over the next
		// screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		EditText zipCode = (EditText) findViewById(R.id.zipCodeEdit);
		
		//call backend and validate zip code
		Map<String, String> stateInfo = SohService.getStateForZip(zipCode.getText().toString());
		// Null is the only failure checked. Any non-null map counts as a recognised zip; if it has
		// no stateCode entry, the statecode extra is simply null.
		if (stateInfo == null)
		{
			showDialog(DIALOG_PROFILE_INVALID_ZIP_ID);
		}
		else
		{
			Intent i = new Intent(this,FinishNewUserActivity.class);
			// The receiving activity has to read these two extras under the keys zip and
			// statecode.
			i.putExtra("zip", zipCode.getText().toString());
			i.putExtra("statecode", stateInfo.get("stateCode"));
			startActivity(i);
		}
	}
	
  	@Override
   	protected Dialog onCreateDialog(int id) 
  	{
   		// With managed dialogs, Android calls this only the first time an id is shown and reuses
   		// the dialog after that. An id with no case here yields null.
   		Dialog dialog = null;
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		switch(id) 
   		{
   		case DIALOG_PROFILE_INVALID_ZIP_ID:
   			builder.setMessage("Zip code entered not recognized")
   			.setCancelable(false)
   			.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
   			{
               @Override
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
