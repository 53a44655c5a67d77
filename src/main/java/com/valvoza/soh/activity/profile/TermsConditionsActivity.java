/*
 * The accept tap disables the button and runs SaveAcceptedRulesService off the UI thread. Back on
 * the UI thread, acceptance is then recorded and the launcher activity is started again. The
 * launcher routes by the stored access token.
 */
package com.valvoza.soh.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SaveAcceptedRulesService;

/**
 * Shown after a guest becomes a member: accepting the rules tells the server, keeps the
 * acceptance in the settings and the stored profile, and returns to the launcher activity.
 */
public class TermsConditionsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        Button accept = (Button) findViewById(R.id.accept_button);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the tapped button stops a second tap from starting another accept
                // task.
                v.setClickable(false);
                new AcceptRulesTask().execute();
            }
        });
    }

    private class AcceptRulesTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            return new SaveAcceptedRulesService().run();
        }

        protected void onPostExecute(String result) {
            // The server's reply is only logged. The acceptance below is kept locally whatever the
            // server replied.
            Log.d("TermsConditionsActivity", "accept_rules: " + result);
            // savePreferences must follow the assignment, or the accepted state would not persist.
            SettingsHelper.acceptedTC = 1;
            SettingsHelper.savePreferences(TermsConditionsActivity.this);

            SohDataProvider sdp = new SohDataProvider(getBaseContext());
            UserProfile up = sdp.getUserProfile();
            up.acceptedRules = true;
            sdp.saveUserProfile(up);
            sdp.close();

            Intent intent = new Intent(getApplicationContext(), ShowOfHands.class);
            // With CLEAR_TOP, activities above an existing ShowOfHands in the task are removed.
            // ShowOfHands then hands on to the next screen and finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
