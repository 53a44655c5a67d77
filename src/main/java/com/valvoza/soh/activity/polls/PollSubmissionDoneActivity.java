/*
 * Shows the confirmation screen after a poll question is published: a SUCCESS title, a line
 * telling how many followers will see the question, a Done button and five share buttons. Done
 * returns to PollListActivity. Each share button re-reads the "newPollQuestion" JSON string that
 * PollSubmitActivity puts on the launching intent, parses it with JsonDataHelper and hands it to a
 * new SharingHelper, which has one method per channel. onResume reports the screen to GlobalState
 * for tracking.
 */
package com.valvoza.soh.activity.polls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.SharingHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollSubmissionDoneActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, because Android
		// refuses window features once content is added; the title layout is then installed so
		// page_title can be found.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.submit_poll_question_published);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.view_style_a_title);
		TextView pageTitle = (TextView) this.findViewById(R.id.page_title);
		pageTitle.setText("SUCCESS!");

		UserProfile userProfile = SohDataProvider
				.fetchUserProfile(getApplicationContext());

		TextView whyStopThere = (TextView) findViewById(R.id.submitPollQuestionPublishedNextSteps);
		// Built from the stored profile, so a followerCount of 12 gives "Your 12 followers will
		// now see your question in their poll list."
		whyStopThere.setText("Your " + userProfile.followerCount
				+ " followers will now see your question in their poll list.");

		// The title bar's right_button is reused as the Done button, with the done image swapped
		// in.
		ImageView donebutton = (ImageView) findViewById(R.id.right_button);
		donebutton.setClickable(true);
		donebutton.setImageResource(R.drawable.en_done_button);
		
		donebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...");
				Intent intent = new Intent(getApplicationContext(), PollListActivity.class);
				// With CLEAR_TOP, if PollListActivity already sits in the task, the activities
				// above it are closed, this screen included, and the user lands back on that list
				// instead of on a new copy stacked on top.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			    startActivity(intent);
			}
		});
		
		ImageView twittershare = (ImageView) findViewById(R.id.twitter_share_button);
		twittershare.setClickable(true);
		
		twittershare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...and sharing...");
				
				// The question is parsed from the "newPollQuestion" extra at each tap, so the
				// activity must be started with that extra; every share button below repeats this
				// step, and only the SharingHelper method differs.
				JSONObject question = JsonDataHelper.fromString(getIntent().getExtras().getString("newPollQuestion"));
				
				SharingHelper shareHelper = new SharingHelper(PollSubmissionDoneActivity.this);
				shareHelper.shareTwitter(question);
			}
		});
		
		ImageView facebookshare = (ImageView) findViewById(R.id.facebook_share_button);
		facebookshare.setClickable(true);
		
		facebookshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...and sharing...");
				
				JSONObject question = JsonDataHelper.fromString(getIntent().getExtras().getString("newPollQuestion"));
				
				SharingHelper shareHelper = new SharingHelper(PollSubmissionDoneActivity.this);
				shareHelper.shareFacebook(question);
			}
		});
		
		ImageView mailshare = (ImageView) findViewById(R.id.mail_share_button);
		mailshare.setClickable(true);
		
		mailshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...and sharing...");
				
				JSONObject question = JsonDataHelper.fromString(getIntent().getExtras().getString("newPollQuestion"));
				
				SharingHelper shareHelper = new SharingHelper(PollSubmissionDoneActivity.this);
				shareHelper.shareMail(question);
			}
		});
		
		ImageView urlshare = (ImageView) findViewById(R.id.globe_share_button);
		urlshare.setClickable(true);
		
		urlshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...and sharing...");
				
				JSONObject question = JsonDataHelper.fromString(getIntent().getExtras().getString("newPollQuestion"));
				
				SharingHelper shareHelper = new SharingHelper(PollSubmissionDoneActivity.this);
				shareHelper.shareBrowser(question);
			}
		});
		
		ImageView smsshare = (ImageView) findViewById(R.id.mobile_share_button);
		smsshare.setClickable(true);
		
		smsshare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(getClass().getSimpleName(), "Done...and sharing...");
				
				JSONObject question = JsonDataHelper.fromString(getIntent().getExtras().getString("newPollQuestion"));
				
				SharingHelper shareHelper = new SharingHelper(PollSubmissionDoneActivity.this);
				shareHelper.shareSms(question);
			}
		});
	}
	
	@Override
	public void onResume() {
		// Runs on every resume, so coming back from a share app records the screen again.
		super.onResume();
		((GlobalState) getApplication())
				.trackScreen("Share Ask Question View");
	}
}
