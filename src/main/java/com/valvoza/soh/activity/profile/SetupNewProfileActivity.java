/*
 * Offers the choice between creating a new profile and signing in as a returning user, each image
 * button starting its own setup activity on top of this one. The custom title feature is requested
 * before the content view is set, as Android requires, and the title layout is applied once the
 * content exists.
 */
package com.valvoza.soh.activity.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;

public class SetupNewProfileActivity extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
       	setContentView(R.layout.startnewprofile);

         //load user profile
			SohDataProvider sdp = new SohDataProvider(getBaseContext());
	    	sdp.getUserProfile();
	    	sdp.close();

       	//new user button
       	ImageView startnewbutton = (ImageView) findViewById(R.id.new_button);
    	startnewbutton.setClickable(true);
       	startnewbutton.setOnClickListener(
                new OnClickListener() 
                {
       		public void onClick(View arg0) 
       		{
       			// The new activity is started on top of this one, so pressing back returns to this
       			// choice screen.
       			Intent i = new Intent(SetupNewProfileActivity.this,SetupNewUserActivity.class);
				startActivity(i);
			}
		});

       	ImageView startreturningbutton = (ImageView) findViewById(R.id.returning_button);
       	startreturningbutton.setClickable(true);
       	startreturningbutton.setOnClickListener(
                new OnClickListener() 
                {
       		public void onClick(View arg0) 
       		{
       			Intent i = new Intent(SetupNewProfileActivity.this,SetupReturningUserActivity.class);
				startActivity(i);
			}
		});
       
       // This has to follow setContentView; the custom title layout then replaces the window's
       // standard title bar.
       getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.home_window_title); 
    }    
}
