/*
 * Shows the signed-in user's profile and statistics from the locally stored UserProfile, and lets
 * the user switch the stats between public and private. onCreate loads the profile into the static
 * up field once and fills every view from it; the edit, published-polls and verified areas each
 * open another activity. Tapping the public switch changes up, saves it locally, marks UserProfile
 * dirty and uploads it in SaveUserProfileTask, which reads the same static field.
 */
package com.valvoza.soh.activity.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.activity.profile.verify.StartVerifyActivity;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfileActivity extends AppCompatActivity {

	/**
	 * Static and shared with togglePublicAction and SaveUserProfileTask; it is reassigned on each
	 * onCreate.
	 */
	public static UserProfile up;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_profile);

		NavigationHelper.setupLeftNav(this, "PROFILE");

		// load user profile
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		up = sdp.getUserProfile();
		sdp.close();

		TextView page_title_textview = findViewById(R.id.page_title);
		page_title_textview.setText(up.screenName);

		ImageView right_button = findViewById(R.id.right_button);
		right_button.setClickable(true);
		right_button.setImageResource(R.drawable.en_edit_button);
		right_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myProfileResultIntent = new Intent(MyProfileActivity.this, ProfileActivity.class);
				startActivity(myProfileResultIntent);
			}
		});

		ImageView avatar = findViewById(R.id.large_avatar_image);
		Log.d("MyProfileActivity", "showing avatar url of " + up.avatarLargeUrl);
		// URLs of length 0 or 1 are skipped, leaving the layout's default image in place.
		if (up.avatarLargeUrl != null && up.avatarLargeUrl.length() > 1) {
			// show the large avatar image
			Glide.with(this).load(up.avatarLargeUrl).into(avatar);
		}

		TextView profileLocationTextview = findViewById(R.id.profile_location);
		profileLocationTextview.setText(up.userLocation);

		// rates polls up votes
		TextView ratesPollsTextView = findViewById(R.id.polls_rated_value);
		int pollUpDownTotal = up.myPollUpvotes + up.myPollDownvotes;
		// Each percentage guards against a zero total and uses integer division, which truncates:
		// 2 up and 1 down gives 200 / 3 = 66%.
		if (pollUpDownTotal < 1) {
			ratesPollsTextView.setText("0%");
		} else {
			ratesPollsTextView.setText(up.myPollUpvotes * 100 / pollUpDownTotal + "%");
		}

		// total says yes
		TextView totalSaysYesTextView = findViewById(R.id.rates_polls_value);
		int totalPollCount = up.totalPollUpvotes + up.totalPollDownvotes;
		if (totalPollCount < 1) {
			totalSaysYesTextView.setText("0%");
		} else {
			totalSaysYesTextView.setText(up.totalPollUpvotes * 100 / totalPollCount + "%");
		}

		// blue % votes
		TextView bluePercentTextView = findViewById(R.id.votes_blue_value);
		// Shows the left-vote share, for example 3 left and 1 right gives 75%. voteCount is reused
		// below for the vote count label.
		int voteCount = up.leftVotes + up.rightVotes;
		if (voteCount < 1) {
			bluePercentTextView.setText("0%");
		} else {
			bluePercentTextView.setText(up.leftVotes * 100 / voteCount + "%");
		}

		// published polls
		TextView publishedPollsTextView = findViewById(R.id.published_polls_label);
		publishedPollsTextView.setText(up.publishedPolls + " PUBLISHED POLLS");

		FrameLayout publishedPollView = findViewById(R.id.published_polls_area);
		publishedPollView.setClickable(true);
		publishedPollView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent publishedPollsIntent = new Intent(MyProfileActivity.this, PublishedPollsActivity.class);
				publishedPollsIntent.putExtra("screen_name", up.screenName);
				startActivity(publishedPollsIntent);
			}
		});

		TextView profileTypeLabel = findViewById(R.id.profile_type_label);
		// The checks run in order and later ones overwrite the text, so pro wins over power, which
		// wins over enterprise; when none is set, the label keeps its layout text.
		if (up.enterprise)
			profileTypeLabel.setText("Enterprise user");
		if (up.power)
			profileTypeLabel.setText("Power user");
		if (up.pro)
			profileTypeLabel.setText("Pro user");

		TextView followersCountLabel = findViewById(R.id.followers_count_label);
		followersCountLabel.setText(up.followerCount + " Followers");

		TextView followingCountLabel = findViewById(R.id.following_count_label);
		followingCountLabel.setText("Following " + up.followingCount);

		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		TextView joinedLabel = findViewById(R.id.joined_label);
		Date joined = new Date();
		// joined is in seconds, and multiplying by the long literal 1000L gives milliseconds in
		// long arithmetic: 86400 becomes 86,400,000 ms, one day after the epoch. The date is
		// formatted in the device's default time zone and locale.
		joined.setTime(up.joined * 1000L);

		Log.v("ProfileAdapter", "joined value is " + up.joined);

		joinedLabel.setText("Joined " + df.format(joined));

		TextView voteCountLabel = findViewById(R.id.vote_count_label);
		voteCountLabel.setText(voteCount + " votes");

		TextView commentCountLabel = findViewById(R.id.comment_count_label);
		commentCountLabel.setText(up.commentCount + " comments");

		ImageView switchImage = findViewById(R.id.public_switch);
		switchImage.setClickable(true);
		// The switch image mirrors statsVisible: the public image when stats are visible, the
		// private one otherwise.
		if (up.statsVisible) {
			switchImage.setImageResource(R.drawable.public_switch);
		} else {
			switchImage.setImageResource(R.drawable.private_switch);
		}
		switchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePublicAction();
			}
		});

		TextView verifiedLabel = findViewById(R.id.verified_label);
		if (up.verified) {
			verifiedLabel.setText("VERIFIED");
			verifiedLabel.setTextColor(Color.parseColor("#3266b4"));

		} else {
			verifiedLabel.setText("NOT VERIFIED");
			verifiedLabel.setTextColor(Color.parseColor("#ec322a"));
		}

		LinearLayout verifiedView = findViewById(R.id.verified_view);
		verifiedView.setClickable(true);
		verifiedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent verifyIntent = new Intent(MyProfileActivity.this, StartVerifyActivity.class);
				startActivity(verifyIntent);
			}
		});

	}

	/**
	 * Flips statsVisible and the switch image together, then saves locally and sets the static
	 * UserProfile.dirty flag before starting the upload, so the local copy changes whatever the
	 * server call does.
	 */
	public void togglePublicAction() {
		ImageView theSwitch = findViewById(R.id.public_switch);
		if (up.statsVisible) {
			up.statsVisible = false;
			theSwitch.setImageResource(R.drawable.private_switch);
		} else {
			up.statsVisible = true;
			theSwitch.setImageResource(R.drawable.public_switch);
		}

		// need to save this back
		SohDataProvider sdp = new SohDataProvider(getBaseContext());
		sdp.saveUserProfile(up);
		UserProfile.dirty = true;
		sdp.close();

		new SaveUserProfileTask().execute();
	}

	/**
	 * Uploads the static profile; the result is discarded and onPostExecute does nothing.
	 */
	private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			SohService.saveUserProfile(up);
			return null;
		}

		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Runs each time the screen returns to the foreground, not only on creation, so pending
	 * notifications are checked on every return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		NotificationHelper.checkPendingNotifications(this);
	}

}
