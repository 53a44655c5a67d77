/*
 * Lets a user set a new password by proving identity with screen name, year of birth and zip code
 * instead of the old password. onCreate copies those three values from the launching intent into
 * static fields and wires the title-bar finish button to validate. validate compares the two
 * password fields, calls the server, and then either shows an error dialog or returns to the main
 * activity. onCreateDialog builds each error dialog on demand from the id passed to showDialog.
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
import android.widget.Toast;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.service.SohService;

public class ChangePasswordActivity extends Activity {
	
	/**
	 * These fields are static, so the values outlive this instance; a later launch without extras
	 * reuses the values from the previous launch.
	 */
	public static String screenName;
	public static String zip;
	public static String yob;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must be unique within this
	 * activity.
	 */
	static final int DIALOG_SERVER_ERROR_ID = 0;
    static final int DIALOG_CREDS_FAILED_ID = 1;
    static final int DIALOG_PASS_NOMATCH_ID = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.profile_change_password);
	   
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
	    
		Bundle extras = getIntent().getExtras();
	    if (extras != null) {
			screenName = extras.getString("screenName");
			zip = extras.getString("zip");
			yob = extras.getString("yob");
	    }
	    
	    // Set Titles
	    TextView toptitle_title = (TextView) findViewById(R.id.page_title);
	    toptitle_title.setText("RESET PASSWORD");
	        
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
		// Hides the soft keyboard so the dialog or toast that follows is not covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		EditText pass_v = (EditText)findViewById(R.id.newPasswordEdit) ;
		EditText cpass_v = (EditText)findViewById(R.id.confirmPasswordEdit) ;
		String newPassword = pass_v.getText().toString();
		String newPasswordConf = cpass_v.getText().toString();
		// getText().toString() never yields null, so this is a plain equality check; two empty
		// fields count as matching and go on to the server.
		if(newPassword != null && !newPassword.equals(newPasswordConf)){	
			showDialog(DIALOG_PASS_NOMATCH_ID);
		}
		else {
			// A blocking server call made on the UI thread; false means the name, birth year and
			// zip combination was rejected.
			boolean result = SohService.changePasswordOtherCreds(screenName, yob, zip, newPassword);
			if(!result){	
				showDialog(DIALOG_CREDS_FAILED_ID);
			}
			else{
				Toast.makeText(getApplicationContext(), "Password changed.  Please re-login", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
				// CLEAR_TOP removes any activities stacked above an existing main activity, so
				// back does not return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id; the activity keeps the dialog and reuses it on later
        // calls with that id.
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        case DIALOG_SERVER_ERROR_ID:
            builder.setMessage("Server Error.  Please try again or contact Show Of Hands")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_CREDS_FAILED_ID:
            builder.setMessage("Screen Name, Year of Birth, Zip code combo not recognized.  Please contact info@mail.example if you continue to have problems.")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
         case DIALOG_PASS_NOMATCH_ID:
            builder.setMessage("New Passwords do not match.")
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            dialog = builder.create();
            break;
        default:
            // An unknown id yields null, so showDialog shows nothing for it.
            dialog = null;
        }
        return dialog;
    }

}
