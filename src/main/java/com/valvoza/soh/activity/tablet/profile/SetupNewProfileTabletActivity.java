/*
 * Entry screen for profile setup with two image buttons. One opens SetupNewUserTabletActivity for
 * new users, and the other opens SetupReturningUserTabletActivity for returning users. A custom
 * title layout is installed around the content view.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;

public class SetupNewProfileTabletActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, and its layout set with
		// setFeatureInt after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.startnewprofile);		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.home_window_title);
		
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.getUserProfile();
		sdp.close();
		
		ImageView startnewbutton = (ImageView)findViewById(R.id.new_button);
	    startnewbutton.setClickable(true);
	    startnewbutton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	// This activity is not finished, so Back from either setup screen returns here.
	        	Intent i = new Intent(SetupNewProfileTabletActivity.this, SetupNewUserTabletActivity.class);
				startActivity(i);
	        }
	    });

		ImageView startreturningbutton = (ImageView)findViewById(R.id.returning_button);
	    startreturningbutton.setClickable(true);
	    startreturningbutton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	Intent i = new Intent(SetupNewProfileTabletActivity.this, SetupReturningUserTabletActivity.class);
				startActivity(i);
	        }
	    });
	}
}//END SetupNewProfileTabletActivity
