/*
 * Shows the static "HOW'S THIS WORK?" help screen with the right nav button hidden. It also loads
 * the stored UserProfile into its own static up and checks pending notifications each time it
 * resumes.
 */
package com.valvoza.soh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import java.util.List;

import org.json.JSONObject;

public class StatsHelpActivity extends AppCompatActivity {

    public static UserProfile up;
    public List<JSONObject> profiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats_help);
        
        // Reads the profile once and closes the provider straight away.
        SohDataProvider sohDataProvider = new SohDataProvider(getBaseContext());
        up = sohDataProvider.getUserProfile();
        sohDataProvider.close();

        final ImageView right_button = ((ImageView)findViewById(R.id.right_button));
        // INVISIBLE hides the help button but keeps its space in the title layout.
        right_button.setVisibility(View.INVISIBLE);
     
     	
        ((TextView)(findViewById(R.id.page_title))).setText("HOW'S THIS WORK?");
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
    }  

}
