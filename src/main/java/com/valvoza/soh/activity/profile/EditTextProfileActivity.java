/*
 * Edits one free-text profile attribute chosen by the "type" intent extra. onCreate loads the
 * profile, shows the matching label, value and keyboard type, and hides the screen-name rules for
 * every other field. validate checks the input for each field and shows an error dialog when it
 * fails. A changed screen name and any zip code need a server check first, so CheckScreenNameTask
 * and GetStateForZipTask finish those saves in their onPostExecute. Other fields are saved at the
 * end of validate. Every successful path stores the profile locally, sets UserProfile.dirty, and
 * runs SaveUserProfileTask, which uploads the profile and closes the activity.
 */
package com.valvoza.soh.activity.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.Map;

public class EditTextProfileActivity extends AppCompatActivity {

    /**
     * Ids resolved by onCreateDialog.
     */
    static final int DIALOG_PROFILE_SAVED_ID = 0;
    static final int DIALOG_PROFILE_INVALID_ZIP_ID = 1;
    static final int DIALOG_SCREENNAME_TAKEN_ID = 2;
    static final int DIALOG_SCREENNAME_INVALID_ID = 3;
    static final int DIALOG_YOB_INVALID_ID = 4;
    static final int DIALOG_LOCATION_INVALID_ID = 5;
    static final int DIALOG_EMAIL_INVALID_ID = 6;
    static final int DIALOG_ABOUTURL_INVALID_ID = 7;
        
    /**
     * Written in CheckScreenNameTask.doInBackground and read back in its onPostExecute, so the
     * name that was checked is the one that gets saved.
     */
    String screenNameToCheck;
    
    /**
     * Static key from the "type" extra. It keeps its previous value when no extras arrive.
     */
    public static String field = null;

    /**
     * Profile loaded in onCreate and loaded again in validate. The async tasks change and upload
     * this same reference.
     */
    UserProfile up;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_text);
                
        ((TextView) findViewById(R.id.page_title)).setText("");

        final ImageView rightButton =  (ImageView) findViewById(R.id.right_button);
        rightButton.setClickable(true);
        rightButton.setImageResource(R.drawable.en_save_button);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                validate();
            }
        });

        Bundle extras = getIntent().getExtras();            
        if (extras != null) {
            field = extras.getString("type");
        }
        
        LinearLayout screenNameRules = (LinearLayout) this.findViewById(R.id.screen_name_rules);
        // The screen-name rules panel is only shown when editing screen_name.
        if (!"screen_name".equals(field)) {
            Log.d("EditTextProfileActivity", "NOT EDITING Screen NAME");
            screenNameRules.setVisibility(View.GONE);
        } else {
            Log.d("EditTextProfileActivity", "EDITING Screen NAME");
        }

        SohDataProvider dp = new SohDataProvider(getBaseContext());
        up = dp.getUserProfile();
        dp.close();
        
        EditText et = (EditText) this.findViewById(R.id.editTextField);
        TextView label = (TextView) this.findViewById(R.id.labelTextField);                

        if ("screen_name".equals(field)) {
            label.setText("Screen Name");
            et.setText(up.screenName);
        }
        if ("zip_code".equals(field)) {
            label.setText("Zip Code");
            et.setText(up.zipCode);
            // Zip code and year of birth bring up a numeric keyboard.
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }        
        if ("location".equals(field)) {
            label.setText("Location");
            et.setText(up.userLocation);
        }
        if ("abouturl".equals(field)) {
            label.setText("About URL");
            et.setText(up.aboutUrl);
        }
        if ("yob".equals(field)) {
            label.setText("Year of Birth");
            et.setText(up.yearOfBirth);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if ("email".equals(field)) {
            label.setText("Email Address");
            et.setText(up.email);
            // Email gets a text keyboard with the email-address layout.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

    }

    /**
     * Each branch either fails with a dialog and returns, hands off to an async task and returns,
     * or writes its field into up and falls through to the shared save at the end.
     */
    public void validate() {

        // Keeps the soft keyboard hidden while a dialog or the closing screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // Loads the profile again so only the edited field differs from what is stored.
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        up = dp.getUserProfile();
        dp.close();

        EditText et = (EditText) this.findViewById(R.id.editTextField);
        
        if ("screen_name".equals(field)) {
            String sn = et.getText().toString();
            // Only ASCII letters and digits, 3 to 15 characters long. For example, "ab" fails on
            // length, "ab_c" fails the pattern, and "abc1" passes.
            if (sn.matches("^[A-Za-z0-9]+$") && sn.length() >=3 && sn.length() <= 15) {
                if (sn != null && sn.length() > 0) {
                    // Only a new or changed name is checked with the server. Resubmitting the
                    // current name skips the check and falls through to the local save.
                    if (up.screenName == null || (up.screenName != null && !up.screenName.equals(sn))) { //screen name has changed, check it.
                        new CheckScreenNameTask().execute(sn);
                        // Returning here leaves the rest of the save to CheckScreenNameTask.
                        return; 
                    }
                }
                up.screenName = sn;
                
            } else {
                showDialog(DIALOG_SCREENNAME_INVALID_ID);
                return;
            }
        }
        if ("zip_code".equals(field)) {
            // The zip code is not checked locally. The service lookup decides, and
            // GetStateForZipTask does the save.
            new GetStateForZipTask().execute(et.getText().toString());
            return;  
        }
        if ("location".equals(field)) {
            String loc = et.getText().toString();
            // Letters, digits, comma, period and space are allowed, up to 25 characters. "Austin,
            // TX" passes and "Austin-TX" fails.
            if (loc.matches("^[A-Za-z0-9,. ]+$") && loc.length() <= 25) {
                up.userLocation = loc;
            } else {
                showDialog(DIALOG_LOCATION_INVALID_ID);
                return;
            }
        }
        if ("abouturl".equals(field)) {
            String aboutUrl = et.getText().toString();
            // An empty value is accepted and clears the URL. Otherwise the text needs an optional
            // http or https scheme, at least one dotted label and an optional path.
            // "example.org/a" passes, and "localhost" fails because it has no dot.
            if ((aboutUrl.length() > 0) && (!aboutUrl.matches("(http(s)?://)?([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&amp;=]*)?"))) {
                showDialog(DIALOG_ABOUTURL_INVALID_ID);
                return;
            } else {
                up.aboutUrl = aboutUrl;
            }
        }
        if ("yob".equals(field)) {
            String yob = et.getText().toString();
            // An empty year skips every check and stores "". The pattern check comes before
            // parseInt, so the parse only sees four digits. "1985" passes, "1899" fails, and
            // "19a5" fails the pattern.
            if (yob != null && yob.length() > 0) {
                if (yob.length() != 4 || !yob.matches("^[0-9]+$") || Integer.parseInt(yob) < 1900 || Integer.parseInt(yob) > 2001 ) {
                    showDialog(DIALOG_YOB_INVALID_ID);
                    return;
                }
            }
            up.yearOfBirth = et.getText().toString();
        }
        if ("email".equals(field)) {
            String email = et.getText().toString();
            if (email.matches("^[A-Za-z0-9@.]+$") && email.length() <= 50) {
                up.email = email;
            } else {
                showDialog(DIALOG_EMAIL_INVALID_ID);
                return;
            }
        }

        // Reached for location, abouturl, yob and email, and for an unchanged screen name.
        SohDataProvider ds = new SohDataProvider(getBaseContext());
        ds.saveUserProfile(up);        
        UserProfile.dirty = true;
        ds.close();    
        
        new SaveUserProfileTask().execute();    

    }
    private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {
        protected void onPostExecute(Void v) {
            finish();
        }
        protected Void doInBackground(Void... params) {
            SohService.saveUserProfile(up);
            return null;
        }
    }
    /**
     * Looks up the state for a zip code. A null map means the zip was not recognized. Otherwise
     * the "state" and "stateCode" entries are copied into the profile and saved.
     */
    private class GetStateForZipTask extends AsyncTask<String, Void, Map<String, String>> {
        protected void onPostExecute(Map<String, String> stateInfo) {
            if (stateInfo == null) {
                // Any exception thrown while showing the dialog is printed and then ignored.
                try {
                    showDialog(DIALOG_PROFILE_INVALID_ZIP_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {                
                EditText et = (EditText) EditTextProfileActivity.this.findViewById(R.id.editTextField);

                up.state = stateInfo.get("state");
                up.stateCode = stateInfo.get("stateCode");                    
                // The zip is read from the text box when the lookup completes, not taken from the
                // value that was sent.
                up.zipCode = et.getText().toString();
                                  
                SohDataProvider ds = new SohDataProvider(getBaseContext());
                ds.saveUserProfile(up);
                UserProfile.dirty = true;
                ds.close();
                
                new SaveUserProfileTask().execute();

                return;        
            }
        }
        protected Map<String, String> doInBackground(String...  zip) {
            // Only the first argument is used, and validate always passes exactly one.
            return SohService.getStateForZip(zip[0]);
        }
    }

    /**
     * Asks the service whether the name is free. If it is taken, a dialog is shown and nothing is
     * saved. If it is free, the checked name is stored and the profile is saved locally and
     * uploaded.
     */
    private class CheckScreenNameTask extends AsyncTask<String, Void, Boolean> {
        protected void onPostExecute(Boolean valid) {
            if (!valid) { //show error
                
                showDialog(DIALOG_SCREENNAME_TAKEN_ID);
                return;
            } else {
                up.screenName = screenNameToCheck;
                
                SohDataProvider ds = new SohDataProvider(getBaseContext());
                ds.saveUserProfile(up);            
                UserProfile.dirty = true;
                ds.close();    

                new SaveUserProfileTask().execute();

                return;
            }
        }
        protected Boolean doInBackground(String... sn) {
            screenNameToCheck = sn[0];                
            // The name is recorded before the call so onPostExecute can store the same string.
            return SohService.screenNameIsAvailable(sn[0]);
        }
    }
    

    /**
     * Every alert is non-cancelable. Only the "Profile Saved" Ok button finishes the activity, and
     * the other buttons just dismiss the alert so the user can edit again. An unknown id returns
     * null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;
        switch (id) {
        case DIALOG_PROFILE_SAVED_ID:
            builder.setMessage("Profile Saved")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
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
            
        case DIALOG_SCREENNAME_TAKEN_ID:
            builder.setMessage("Screen Name already taken.  Please choose another.")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_SCREENNAME_INVALID_ID:
            builder.setMessage("Screen name must be between 3 and 15 alpha numeric characters")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_LOCATION_INVALID_ID:
            builder.setMessage("Location must be less than 25 alpha numeric characters")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_ABOUTURL_INVALID_ID:
            builder.setMessage("About URL must be a valid URL")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;            
        case DIALOG_YOB_INVALID_ID:
            builder.setMessage("Year of Birth entered needs to be between 1900 and 2000")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_EMAIL_INVALID_ID:
            builder.setMessage("Email must be less than 50 alpha numeric characters")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        default:
        }
        return alert;
    }
}
