/*
 * Shows one checkbox, preset from the locally stored profile, and saves from the right-hand
 * button. A "type" other than the two known names leaves the label and box at their layout
 * defaults. It still saves and sends the profile unchanged.
 */
package com.valvoza.soh.activity.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

/**
 * Edits one yes/no profile setting named by the "type" extra: "commenting" or "stats_visible"
 * (public profile). On save it writes the profile locally, marks it dirty, sends it to SohService
 * in the background, and then closes.
 */
public class EditBooleanProfileActivity extends Activity {

    String field;
    UserProfile up;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_boolean_profile);

        field = getIntent().getStringExtra("type");

        // The provider is opened only to read the profile for presetting the box, then closed at
        // once.
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        up = dp.getUserProfile();
        dp.close();

        TextView label = (TextView) findViewById(R.id.labelTextField);
        CheckBox box = (CheckBox) findViewById(R.id.editBooleanField);
        if ("commenting".equals(field)) {
            label.setText("Commenting");
            box.setChecked(up.commenting);
        }
        if ("stats_visible".equals(field)) {
            label.setText("Public Profile");
            box.setChecked(up.statsVisible);
        }

        ImageView rightButton = (ImageView) findViewById(R.id.right_button);
        rightButton.setClickable(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                validate();
            }
        });
    }

    /**
     * Rereads the stored profile and changes only the setting named by field.
     */
    public void validate() {
        boolean checked = ((CheckBox) findViewById(R.id.editBooleanField)).isChecked();

        // Reading the profile again here, rather than reusing the one from onCreate, keeps any
        // fields stored since the screen opened.
        SohDataProvider dp = new SohDataProvider(getBaseContext());
        up = dp.getUserProfile();
        if ("commenting".equals(field)) {
            up.commenting = checked;
        }
        if ("stats_visible".equals(field)) {
            up.statsVisible = checked;
        }
        dp.saveUserProfile(up);
        // The dirty flag is set only after the local save has been written.
        UserProfile.dirty = true;
        dp.close();

        // The task sends the `up` field just replaced above, so the server gets the same profile
        // that was stored locally.
        new SaveUserProfileTask().execute();
    }

    /**
     * doInBackground runs the send off the UI thread. onPostExecute then closes the screen on the
     * UI thread, after the send has returned, whatever its result.
     */
    private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {
        protected void onPostExecute(Void v) {
            finish();
        }
        protected Void doInBackground(Void... params) {
            SohService.saveUserProfile(up);
            return null;
        }
    }
}
