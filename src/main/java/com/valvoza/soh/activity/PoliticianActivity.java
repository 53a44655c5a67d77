package com.valvoza.soh.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.adapter.PoliticianAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

/**
 * Lists the representatives for the zip code stored in the user profile; tapping a row opens its
 * detail.
 */
public class PoliticianActivity extends ListActivity {

	PoliticianAdapter politicianAdapter;

	public void onCreate(Bundle savedInstanceState) {

		// get ui and any data from our view
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.politicians_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.view_style_b_title);
		NavigationHelper.setupLeftNav(this, "POLITICIANS");

		TextView title = (TextView) findViewById(R.id.page_title);
		title.setText("POLITICIANS");
		ImageView right_button = (ImageView) findViewById(R.id.right_button);
		right_button.setVisibility(View.INVISIBLE);

		// get user profile but we only need the zip code
		SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
		UserProfile up = sdp.getUserProfile();
		sdp.close();

		// Zip codes shorter than four characters count as unusable; nothing is loaded, and the
		// screen stays with the alert so the user can go and set a location.
		if (up.zipCode == null || up.zipCode.length() < 4) {
			// if no zip code or zip code that is wrong length ask the user to
			// specify a location
			ShowOfHands
					.showGenericAlert(
							"Before continuing, please specify your location so we can show your politician information.",
							PoliticianActivity.this);
			return;
		}

		getListView().setDivider(getResources().getDrawable(android.R.color.black));
		new LoadRepresentativesTask().execute(up.zipCode);
	}

	/** Loads the representatives off the UI thread, then fills the list. */
	private class LoadRepresentativesTask extends AsyncTask<String, Void, JSONObject[]> {
		@Override
		protected JSONObject[] doInBackground(String... zip) {
			return SohService.loadRepresentatives(zip[0]);
		}

		@Override
		protected void onPostExecute(JSONObject[] politicians) {
			// Null means nothing could be loaded; the screen then closes after a short toast.
			if (politicians == null) {
				Toast.makeText(PoliticianActivity.this, "No politicians to load for your zip code... sorry",
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				politicianAdapter = new PoliticianAdapter(PoliticianActivity.this, java.util.Arrays.asList(politicians));
				politicianAdapter.imageLoader = ImageLoader.getInstance();
				setListAdapter(politicianAdapter);
				getListView().setOnItemClickListener(
						new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// The detail screen reloads the list for the same zip code and picks
								// by this position, so both loads must return the same order.
								Intent intent = new Intent(getApplicationContext(),
										PoliticianDetailActivity.class);
								// pass extra information based on view
								intent.putExtra("politician", position);
								startActivity(intent);
							}
						});
			}
		}
	}

	public void onResume() {
		super.onResume();
		NotificationHelper.checkPendingNotifications(this);
		GlobalState gs = ((GlobalState)getApplication());
		gs.trackScreen("Politicians View");
	}

}
