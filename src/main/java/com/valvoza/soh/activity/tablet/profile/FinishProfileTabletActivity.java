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

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class FinishProfileTabletActivity extends Activity {

    static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
    static final int DIALOG_SCREENNAME_TAKEN_ID = 3;
    static final int DIALOG_SCREENNAME_INVALID_ID = 2;
    static final int DIALOG_PASSWORD_INVALID_ID = 0;
    String zipCode;
    String stateCode;
    
    UserProfile up;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.finishnewuserprofile);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
        
     
       // load the local user profile
       SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
       up =  sdp.getUserProfile();
     
       sdp.close();

       // autoset screen name if it exists
       if(up.screenName !=null && up.screenName.length() > 0)
       {
    	   EditText screenNameEdit = (EditText) findViewById(R.id.screenNameEdit);
    	   screenNameEdit.setText(up.screenName);
       }
        
        
        // button to finish profile creation
    	ImageView continuebutton = (ImageView)findViewById(R.id.right_button);
    	continuebutton.setClickable(true);
        continuebutton.setOnClickListener(new View.OnClickListener() {            public void onClick(View arg0) {
                validate();
              }
            });
        
    }
    
    public void validate()
    {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
  
      // grab edit controls 
      EditText password = (EditText) findViewById(R.id.passwordEdit);
      String newpassword;
      newpassword = password.getText().toString();
      
      // grab edit controls 
      EditText screenName = (EditText) findViewById(R.id.screenNameEdit);
      String newScreenName;
      newScreenName = screenName.getText().toString();
      
      // now do some validation on passed values
      // check various problems that can happen 
      // password should be between 6 and 10 chars long
      if( newpassword == null || newpassword.length() < 6 || newpassword.length()>10)
      {
        showDialog(DIALOG_PASSWORD_INVALID_ID);
      }
      else if( !newScreenName.matches("^[A-Za-z0-9]+$" ) || newScreenName.length()<3 || newScreenName.length() > 15)
      {
          showDialog(DIALOG_SCREENNAME_INVALID_ID);
      }
      else
      {
    	  
    	  // if they are trying to set a password on a profile that is on the server already.
    	  // and it was the same screen name as they chose before then that is ok.
    	  // but if they picked a brand new screen name, then we need to make sure it does not conflict
    	  // The server calls run in the background, the screen changes after them.
    	  new AsyncTask<Void, Void, JSONObject>() {
    	  boolean taken;
    	  protected JSONObject doInBackground(Void... v) {
    	  taken = !( newScreenName.equals(up.screenName)) && !SohService.screenNameIsAvailable(newScreenName);
    	  if( taken )
    	  {
		 	  // validate the screen name and the password as authentic
			  return SohService.validScreenNamePassword(newScreenName, newpassword, FinishProfileTabletActivity.this);
		  }
		     // push new password from this app to service
		     SohService.setPasswordForProfile(newScreenName, up.uid.replaceAll("-", "").toLowerCase(), newpassword);
		     return null;
    	  }
    	  protected void onPostExecute(JSONObject profile) {
    	  if( taken )
    	  {
			  if(profile == null)
			  {
				  // taken screen name.
				  showDialog(DIALOG_SCREENNAME_TAKEN_ID);
			  }
			  else
			  {
				// screen name and password validated
		            
				  // create new user profile in local database
			         SohDataProvider sdp = new SohDataProvider(getBaseContext());
			         UserProfile up =  sdp.getUserProfile();
			         up.loadDataFromServer(profile);
			         // change the default guest profile screen name
			         up.screenName = newScreenName;
			         up.hasPassword = true;
			         sdp.saveUserProfile(up);
			    	 sdp.close();
			            
			         // launch back into startup activity
			         Intent i = new Intent(getApplicationContext(), ShowOfHands.class);
			         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			         startActivity(i);
			  }
			  
		  }
		  else
		  {

		     SohDataProvider sdp = new SohDataProvider(getBaseContext());
		     UserProfile up =  sdp.getUserProfile();
		     // change the default guest profile screen name
		     up.screenName = newScreenName;
		     up.hasPassword = true;
		     sdp.saveUserProfile(up);
		     sdp.close();
		            
		     // launch back into startup activity
		     Intent i = new Intent(getApplicationContext(), ShowOfHands.class);
		     i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		     startActivity(i);
			
		 }
    	  }
    	  }.execute();
	          
      }

    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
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
        
        case DIALOG_SCREENNAME_INVALID_ID:
        	builder.setMessage("Screen name entered needs to be between 3 and 15 alphanumeric characters")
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
            dialog = null;
            break;
        }
        return dialog;
    }
}
