/*
 * Lets the user change one profile attribute by picking from a fixed list of options in a spinner.
 * The intent extra "type" chooses the attribute and is kept in the static field. onCreate loads
 * the stored profile, and initSpinnerPage fills the spinner and preselects the saved value. The
 * save button runs validate, which copies the chosen item into the profile, stores it locally,
 * sets UserProfile.dirty, and then uploads it in a background task that closes the activity once
 * the upload returns.
 */
package com.valvoza.soh.activity.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

public class EditPickerProfileActivity extends AppCompatActivity {
    
    /**
     * Dialog ids that onCreateDialog turns into alerts.
     */
    static final int DIALOG_SERVER_ERROR_ID = 0;
    static final int DIALOG_CREDS_FAILED_ID = 1;
    static final int DIALOG_PASS_NOMATCH_ID = 2;
    
    /**
     * Attribute key from the "type" extra. Because it is static, it is shared by every instance
     * and keeps its last value when an intent carries no extras.
     */
    public static String field = null;

    /**
     * Profile loaded in onCreate and loaded again in validate. SaveUserProfileTask uploads
     * whatever this reference holds when it runs.
     */
    UserProfile up;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_spinner);
        
        ((TextView) findViewById(R.id.page_title)).setText("");

        // The image in the page header acts as the save button.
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
        
        // field is only overwritten when extras exist, so a launch without extras reuses the
        // previous key.
        Bundle extras = getIntent().getExtras();            
        if (extras != null) {
            field = extras.getString("type");
        }

        // The profile has to be loaded before initSpinnerPage, which reads up to choose the
        // preselected option.
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        up = dp.getUserProfile();
        dp.close();    

        initSpinnerPage();
    }

    /**
     * Reads the profile from storage again so the edit is applied to the latest saved copy. Only
     * the branch whose key equals field changes anything. If field matches no branch, the profile
     * is saved and uploaded unchanged. Picking index 0 stores the empty string.
     */
    public void validate() {
        
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        this.up = dp.getUserProfile();            

        Spinner ddl = (Spinner) this.findViewById(R.id.editSpinnerField);
        if ("gender".equals(field)) {
            up.gender = (String) ddl.getSelectedItem();
        }
        if ("party".equals(field)) {
            up.party = (String) ddl.getSelectedItem();
        }
        if ("household_status".equals(field)) {
            up.householdStatus = (String) ddl.getSelectedItem();
        }
        if ("income".equals(field)) {
            up.income = (String) ddl.getSelectedItem();
        }
        if ("race".equals(field)) {
            up.race = (String) ddl.getSelectedItem();
        }
        if ("religion".equals(field)) {
            up.religion = (String) ddl.getSelectedItem();
        }
        if ("education_level".equals(field)) {
            up.educationLevel = (String) ddl.getSelectedItem();
        }

        // The local save happens first. The dirty flag is raised before the upload starts.
        dp.saveUserProfile(this.up);            
        UserProfile.dirty = true;
        dp.close();    
        
        // The activity closes only when the upload task's onPostExecute runs, not here.
        new SaveUserProfileTask().execute();    
        
    }

    /**
     * Uploads up off the UI thread, then finishes the activity on the UI thread.
     */
    private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {
        protected void onPostExecute(Void v) {
            finish();
        }
        /**
         * The service result is ignored, so the activity closes whether or not the upload
         * succeeded.
         */
        protected Void doInBackground(Void... params) {
            SohService.saveUserProfile(up);
            return null;
        }
    }
    
    /**
     * Each option array starts with "" at index 0, which stands for "not set". Each loop starts at
     * 1, runs to the array length, and selects the entry whose text equals the stored value. If
     * the stored value is null or not in the list, the spinner stays at 0. Example: party
     * "Independent" matches i=3, so setSelection(3).
     */
    private void initSpinnerPage() {
        TextView label = (TextView) this.findViewById(R.id.labelTextField);                

        Spinner ddl = (Spinner) this.findViewById(R.id.editSpinnerField);

        if ("gender".equals(field)) { //gender
            label.setText("Gender");
            // Gender has only two real options, so it is matched with two explicit checks instead
            // of a loop.
            String[] items = new String[]{"", "Male", "Female"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);
            if ("Male".equals(up.gender)) {
                ddl.setSelection(1);
            }
            if ("Female".equals(up.gender)) {
                ddl.setSelection(2);
            }
        }   
        
        if ("party".equals(field)) { //party
            label.setText("Political Party");

            String[] items = new String[]{"", "Democrat", "Republican", "Independent", "Libertarian", "Other"};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            // The bound 6 equals items.length. These loop bounds must change together with the
            // arrays.
            for (int i=1; i<6; i++) {
                if (items[i].equals(up.party)) {
                    ddl.setSelection(i);
                }
            }
        }

        if ("household_status".equals(field)) { //household status
            label.setText("Household Status");

            String[] items = new String[]{"", "Single (no kids)", "Single (w/kids)", "Married (no kids)", "Married (w/kids)", "Domestic Partners (no kids)", "Domestic Partners (w/kids)"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            for (int i=1; i<7; i++) {
                if (items[i].equals(up.householdStatus)) {
                    ddl.setSelection(i);
                }
            }
        }

        if ("income".equals(field)) { //income range
            label.setText("Income");

            // Profiles store the exact option text, so editing a label here stops existing saved
            // values from being preselected.
            String[] items = new String[]{"", "under $25,000", "$25,001 - $50,000", "$50,000 - $74,999", "$75,000 - $100,000", "$100,001 - $150,000", "over $150,000"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            for (int i=1; i<7; i++) {
                if (items[i].equals(up.income)) {
                    ddl.setSelection(i);
                }
            }
        }

        if ("race".equals(field)) { //race
            label.setText("Race");

            String[] items = new String[]{"", "White / Caucasian", "Hispanic", "Black / African American", "Asian / Pacific Islander", "Arabic / Middle Eastern", "Native American", "Other / Mixed"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            // Bound 8 covers indexes 1 to 7 of the eight race options.
            for (int i=1; i<8; i++) {
                if (items[i].equals(up.race)) {
                    ddl.setSelection(i);
                }
            }
        }

        if ("religion".equals(field)) { //Religion
            label.setText("Religion");

            String[] items = new String[]{"", "Agnostic", "Atheist", "Buddhist", "Christian (Protestant)", "Christian (Catholic)", "Christian (Other)", "Jewish", "Hindu", "Muslim", "Other"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            // Bound 11 matches the eleven religion entries, including the leading "".
            for (int i=1; i<11; i++) {
                if (items[i].equals(up.religion)) {
                    ddl.setSelection(i);
                }
            }
        }

        if ("education_level".equals(field)) { //Education
            label.setText("Education Level");

            String[] items = new String[]{"", "Current K-12", "High School Diploma", "Current Undergraduate", "Associate's Degree", "Bachelor's Degree", "Master's Degree", "Doctoral Degree"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddl.setAdapter(adapter);

            for (int i=1; i<8; i++) {
                if (items[i].equals(up.educationLevel)) {
                    ddl.setSelection(i);
                }
            }
        }
        
        
    }

    /**
     * Builds a non-cancelable alert with a single Ok button that only dismisses it. An unknown id
     * leaves alert null, and that null is returned.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = null;
        switch (id) {
        case DIALOG_SERVER_ERROR_ID:
            builder.setMessage("Server Error.  Please try again or contact Example Polls")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_CREDS_FAILED_ID:
            builder.setMessage("Screen Name, Year of Birth, Zip code combo not recognized.  Please contact info@company.example if you continue to have problems.")
            .setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
            break;
        case DIALOG_PASS_NOMATCH_ID:
            builder.setMessage("New Passwords do not match.")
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
