/*
 * Shows the contact details of one politician, picked by its position in the politicians list. The
 * position comes from the "politician" extra and the zip code from the stored user profile. The
 * representatives are fetched again through SohService.loadRepresentatives on a background thread.
 * The element at that position then fills the photo, name, party, title, phone and fax views. The
 * website and YouTube links are stored in fields, and the two button listeners read them when
 * tapped.
 */
package com.valvoza.soh.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.R;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONObject;

public class PoliticianDetailActivity extends Activity {
	/**
	 * These are set in onPostExecute, the same step that attaches the button listeners, so the
	 * listeners only run after the fields hold a value.
	 */
	String youtubeUrl;
	String websiteUrl;

	public void onCreate(Bundle savedInstanceState) {

		// get ui and any data from our view
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.politiciandetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.view_style_a_title);

		// style title bar
		TextView title = (TextView) findViewById(R.id.page_title);
		title.setText("CONTACT INFO");
		ImageView right = (ImageView) findViewById(R.id.right_button);
		right.setVisibility(View.INVISIBLE);

		// get the index of this politician to load
		int politician_index = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras, the first politician (0) is shown. If extras exist without this key,
			// the index is -1, the array lookup below throws, and the exception is caught.
			politician_index = extras.getInt("politician", -1);
		}
		
		// setup this specific politician
		SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
		UserProfile up = sdp.getUserProfile();
		sdp.close();
		// A final copy is needed so the anonymous task can capture the index.
		final int index = politician_index;
		// The list is loaded off the UI thread; the screen is filled in once it is here.
		new AsyncTask<String, Void, JSONObject[]>() {
			@Override
			protected JSONObject[] doInBackground(String... zip) {
				// The zip code passed to execute arrives here as the task's only parameter.
				return SohService.loadRepresentatives(zip[0]);
			}

			@Override
			protected void onPostExecute(JSONObject[] representatives) {
				try {
					// A null result or an out-of-range index throws here and lands in the catch
					// below. The position only matches the list screen if both calls return the
					// same order.
					JSONObject legislator = representatives[index];

					Log.d("PoliticianDetail", "showing politicians from index: "
							+ index + legislator.toString());
					// set photo
					ImageView pic = (ImageView) findViewById(R.id.politicianPicture);
					ImageLoader il = ImageLoader.getInstance();
					// The photo URL is built from govtrack_id; for example, id 400001 gives
					// ".../photos/400001-200px.jpeg".
					String imageUrl = "http://www.govtrack.us/data/photos/"
							+ legislator.getString("govtrack_id") + "-200px.jpeg";
					il.displayImage(imageUrl, pic);

					TextView name = (TextView) findViewById(R.id.PoliticianName);
					name.setText(legislator.getString("first_name") + " "
							+ legislator.getString("last_name"));
					TextView party = (TextView) findViewById(R.id.PoliticianParty);
					if ("D".equals(legislator.getString("party"))) {
						party.setText("Democrat");
					} else if ("R".equals(legislator.getString("party"))) {
						party.setText("Republican");
					} else if ("I".equals(legislator.getString("party"))) {
						party.setText("Independent");
					} else {
						party.setText("Other");
					}

					TextView job = (TextView) findViewById(R.id.PoliticianPosition);
					// Only the exact title "Sen" gives "Senator"; every other value shows
					// "Representative".
					if ("Sen".equals(legislator.getString("title"))) {
						job.setText("Senator");
					} else {
						job.setText("Representative");
					}

					TextView phone = (TextView) findViewById(R.id.phonetext);
					phone.setText(legislator.getString("phone"));

					TextView fax = (TextView) findViewById(R.id.faxtext);
					fax.setText(legislator.getString("fax"));

					// optString falls back to an empty string, so missing links do not throw the
					// way the getString fields above do.
					websiteUrl = legislator.optString("website", "");
					youtubeUrl = legislator.optString("youtube_url", "");

					Button webSiteButton = (Button) findViewById(R.id.websiteButton);
					webSiteButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Log.d("PoliticianDetail", "loading website url of "+websiteUrl);
							// With no website the link is empty, and no app opens it.
							try{
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
								startActivity(i);
							}catch(Exception e){
							}
						}
					});

					Button youtubeButton = (Button) findViewById(R.id.youtubeButton);
					youtubeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// As with the website button, an empty or unopenable link is ignored
							// without any message.
							try{
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
								startActivity(i);
							}catch(Exception e){
						
							}
						}
					});

				} catch (Exception e) {
					// On failure, only a stack trace is printed; fields already set stay shown and
					// the rest keep their layout values.
					e.printStackTrace();
				}
			}
		}.execute(up.zipCode);
	}

	public void onResume() {
		super.onResume();
		// Pending notifications are checked each time this screen comes back to the foreground.
		NotificationHelper.checkPendingNotifications(this);
	}

}
