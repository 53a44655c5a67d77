/*
 * Lets a user set a new password by checking that two entry fields match and then sending the new
 * password to the server, together with the screen name, year of birth and zip code taken from the
 * launching intent. onCreate stores those credentials in static fields, and validate reads them
 * when the finish button is clicked. Failures show as managed dialogs built in onCreateDialog, and
 * success shows a toast and returns to the startup activity.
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
import android.widget.Toast;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.service.SohService;

public class ChangePasswordTabletActivity extends Activity {

    static final int DIALOG_SERVER_ERROR_ID = 0;
    static final int DIALOG_CREDS_FAILED_ID = 1;
    static final int DIALOG_PASS_NOMATCH_ID = 2;

    /**
     * These are static, so every instance shares them; when a later launch has no extras, the
     * values from an earlier launch (or null) are what get sent.
     */
    public static String screenName;
    public static String yob;
    public static String zip;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.profile_change_password_tablet);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);

        // get bundled parameters
        Bundle extras = getIntent().getExtras();
        // A missing key leaves only that field null, and the other two are still read.
        if (extras != null) {

            screenName = extras.getString("screenName");
            zip = extras.getString("zip");
            yob = extras.getString("yob");

        }

        // Set activity title
        TextView ptitle = (TextView) findViewById(R.id.page_title);
        ptitle.setText("RESET PASSWORD");

        // button to finish change of password process.
        ImageView cpbutton = (ImageView) findViewById(R.id.right_button);
        cpbutton.setImageResource(R.drawable.en_finish_button);
        cpbutton.setClickable(true);
        cpbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                validate();
            }
        });

    }

    /**
     * The server call below runs inside this click handler and returns before the method does, so
     * the dialog or toast always reflects the finished request.
     */
    public void validate() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // grab edit controls

        EditText passwordEdit = (EditText) findViewById(R.id.newPasswordEdit);
        EditText confirmPasswordEdit = (EditText) findViewById(R.id.confirmPasswordEdit);

        String newPassword = passwordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();


        // check to see if passwords match
        if ((newPassword != null && !newPassword.equals(confirmPassword))) {


            // The comparison is case-sensitive, so "Secret1" against "secret1" lands here; two
            // empty fields count as equal and go on to the server call.
            showDialog(DIALOG_PASS_NOMATCH_ID);
        } else {
            // check the creds and change the password on the server
            boolean result = SohService.changePasswordOtherCreds(screenName, yob, zip, newPassword);

            // A false result means the screen name, year of birth and zip code were not accepted;
            // the fields keep their text so the user can retry.
            if (!result) {

                // creds passed did not match
                showDialog(DIALOG_CREDS_FAILED_ID);

            } else {
                // creds validated ok and password changed

                Toast.makeText(this.getApplicationContext(),
                        "Password changed.  Please re-login",
                        Toast.LENGTH_SHORT).show();

                // launch back into startup activity
                Intent i = new Intent(getApplicationContext(), ShowOfHands.class);
                // When a ShowOfHands activity is already in the task, CLEAR_TOP finishes
                // everything above it, this screen included, so the user logs in again and does
                // not come back here.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {

            case DIALOG_SERVER_ERROR_ID:
                builder.setMessage("Server Error.  Please try again or contact Acme Polls")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_CREDS_FAILED_ID:
                builder.setMessage("Screen Name, Year of Birth, Zip code combo not recognized.  " +
                        "Please contact info@acmepolls.example if you continue to have problems.")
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
                dialog = null;
                break;
        }
        return dialog;
    }

}
