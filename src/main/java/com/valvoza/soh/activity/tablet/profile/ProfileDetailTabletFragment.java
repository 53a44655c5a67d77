/*
 * Shows the public profile for the screen name passed in the arguments: avatar, location, a follow
 * button and, when the server marks stats visible, vote shares, counts, join date and agreement.
 * onCreateView loads the signed-in user's profile and starts GetProfileTask. That task's result
 * goes to updateUI, which looks up every view through the activity and wires the follow,
 * published-polls and message actions. When stats are shown, updateUI also starts
 * GetAgreementTask, whose result goes to updateAgreement. up and screenName are static and are
 * shared across instances.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class ProfileDetailTabletFragment extends Fragment {

	public static UserProfile up;
	 
	public static String screenName;
	 
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
			 View view = inflater.inflate(R.layout.fragment_public_profile_tablet, container, false);
			 
			 screenName = getArguments().getString("screen_name");
			 SohDataProvider sdp = new SohDataProvider(getActivity());
			 up = sdp.getUserProfile();
			 sdp.close();
			 
			 Button close_button = (Button)view.findViewById(R.id.close_button);
			 close_button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					getActivity().onBackPressed();
				}
				 
			 });
			 TextView screen_name_text = (TextView)view.findViewById(R.id.screen_name_text);
			 screen_name_text.setText(screenName);
			 
			 Button followButton = (Button)view.findViewById(R.id.follow_button);
			 // The button stays hidden until the profile arrives. updateUI reveals it only when
			 // the profile belongs to someone else.
			 followButton.setVisibility(View.INVISIBLE);
			 
			 new GetProfileTask().execute(screenName);
			 
			 return view;
		  }
	 
	 public void updateUI(JSONObject result) {
		 
		 if (result != null){
			 
			 // The profile task can finish after the fragment has detached or left the screen. All
			 // views are looked up through the activity, so there is nothing to update without
			 // them.
			 if (getActivity() == null || getView() == null) {
				 return;
			 }
			 
			 ImageView avatar = (ImageView) getActivity().findViewById(R.id.large_avatar_image);
			 // A URL shorter than two characters, including the "" returned for a missing key,
			 // counts as no avatar, and the image view is left unchanged.
			 if (result.optString("avatar_large_url").length() > 1) {
				Glide.with(getActivity()).load(result.optString("avatar_large_url")).into(avatar);
			 }
			 
			 TextView locationText = (TextView)getActivity().findViewById(R.id.profile_location);
			 locationText.setText("");
			 // optString never returns null. The "null" test catches a JSON null, which Android's
			 // org.json renders as the text "null".
			 if ((result.optString("location") != null) && (!"null".equals(result.optString("location")))) {
				 locationText.setText(result.optString("location", "  "));
			 }
			 
			 LinearLayout privArea = (LinearLayout)getActivity().findViewById(R.id.private_profile_area);
			 LinearLayout statsBar = (LinearLayout)getActivity().findViewById(R.id.profile_stats_layout);
			 LinearLayout pubArea = (LinearLayout)getActivity().findViewById(R.id.public_profile_area);
			 
			 Button followBtn = (Button)getActivity().findViewById(R.id.follow_button);
			 
			 if (!screenName.equals(up.screenName) ) {
				 followBtn.setVisibility(View.VISIBLE);
			 }
			 
			 // Only being_followed == 1 wires the unfollow action. Any other value, including a
			 // missing key, wires follow.
			 if (result.optInt("being_followed") == 1) {
				 followBtn.setText("Unfollow");
				 followBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						
						if (ProfileHelper.checkGuestStatus(getActivity())) {
							return;
						}
						
						unfollowAction();
					}
					 
				 });
			 }
			 else {
				 followBtn.setText("Follow");
				 followBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (ProfileHelper.checkGuestStatus(getActivity())) {
							return;
						}
						
						followAction();
					}
					 
				 });
			 }
			 
			 // A stats_visible of 0 or a missing key hides the public area and the stats bar. The
			 // private area then keeps its layout visibility. Any other value hides the private
			 // area instead.
			 if (result.optInt("stats_visible") == 0) {
				 pubArea.setVisibility(View.INVISIBLE);
				 statsBar.setVisibility(View.INVISIBLE);
			 }
			 else {
				 privArea.setVisibility(View.INVISIBLE);
				 pubArea.setVisibility(View.VISIBLE);
				 
				 TextView polls_rated_value = (TextView)getActivity().findViewById(R.id.polls_rated_value);
				    
				 // The share is computed with integer division and truncates: 3 up and 1 down
				 // gives 300/4 = 75%, and 2 up and 1 down gives 66%. The < 1 guard avoids dividing
				 // by zero when there are no votes.
				 int my_poll_votes = result.optInt("my_poll_upvotes") + result.optInt("my_poll_downvotes");
				 if (my_poll_votes < 1) {
					 	polls_rated_value.setText("0%");
				 }
				 else {
				 polls_rated_value.setText((result.optInt("my_poll_upvotes") * 100 / my_poll_votes) + "%");
				 }
				 TextView rates_polls_value = (TextView)getActivity().findViewById(R.id.rates_polls_value);
				    
				 int total_poll_votes = result.optInt("total_poll_upvotes") + result.optInt("total_poll_downvotes");
				 if (total_poll_votes < 1) {
					 	rates_polls_value.setText("0%");
				 }
				 else {
					 rates_polls_value.setText((result.optInt("total_poll_upvotes") * 100 / total_poll_votes) + "%");
				 }
				 
				 TextView votes_blue_value = (TextView)getActivity().findViewById(R.id.votes_blue_value);
				 int votes_cast = result.optInt("left_votes") + result.optInt("right_votes");
				 if (votes_cast < 1) {
					 votes_blue_value.setText("0%");
				 }
				 else {
					 // This is the left share of votes cast: 1 left and 2 right gives 100/3 = 33%.
					 // votes_cast is reused below for the vote count.
					 votes_blue_value.setText(result.optInt("left_votes") * 100 / votes_cast + "%");
				 }
				 
				  TextView published_polls_text = (TextView) getActivity().findViewById(R.id.published_polls_label);
				  published_polls_text.setText(result.optInt("published_polls") +" POLLS");
				  
				  LinearLayout polls_area = (LinearLayout) getActivity().findViewById(R.id.published_polls_area);
				  polls_area.setClickable(true);
				  polls_area.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						  TabletActivity ta = (TabletActivity)getActivity(); 
						  ta.showPublishedPolls(screenName);
					}
					  
				  });
				  
				  LinearLayout message_area = (LinearLayout) getActivity().findViewById(R.id.send_message_area);
				  message_area.setClickable(true);
				  message_area.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							
							
							if (ProfileHelper.checkGuestStatus(getActivity())) {
								return;
							}
							
							TabletActivity ta = (TabletActivity)getActivity(); 
							ta.showComposeMessage(screenName);
						}
						  
					  });
				  
				  
				  
				  TextView profile_type_text = (TextView) getActivity().findViewById(R.id.profile_type_label);
				  // The checks run in this order and each later match overwrites the earlier one,
				  // so special_title beats pro, pro beats power, and power beats enterprise. With
				  // none set, the label keeps its layout text.
				  if (result.optInt("enterprise") == 1) {
					  profile_type_text.setText("Enterprise user");
				  }
				  if (result.optInt("power") == 1) {
					  profile_type_text.setText("Power user");
				  }
				  if (result.optInt("pro") == 1) {
					  profile_type_text.setText("Pro user");
				  }
				  if (result.optString("special_title","").length() > 0) {
					  profile_type_text.setText(result.optString("special_title",""));
				  }
				  
				  TextView followers_count_text = (TextView) getActivity().findViewById(R.id.followers_count_label);
				  followers_count_text.setText(result.optInt("followers_count") + " Followers"); 
				  
				  
				  TextView following_text = (TextView) getActivity().findViewById(R.id.following_count_label);
				  following_text.setText("Following " + result.optInt("following_count"));
				  
				  
				  DateTimeFormatter parser = ISODateTimeFormat.dateTimeNoMillis();
				  // A missing "created" falls back to a fixed timestamp. dateTimeNoMillis accepts
				  // only seconds precision with an offset, and parseDateTime throws
				  // IllegalArgumentException for anything else, such as a value with milliseconds.
				  DateTime dt = parser.parseDateTime(result.optString("created","2012-09-09T11:00:00Z"));
				  Date insertDate = dt.toDate();

				  // MMM prints the abbreviated month name in the device's default locale.
				  Format formatter = new SimpleDateFormat("dd-MMM-yyyy");
				  	
				 
				  TextView joined_text = (TextView) getActivity().findViewById(R.id.joined_label);
				  joined_text.setText("Joined " + formatter.format(insertDate));
				  
				  TextView votes = (TextView) getActivity().findViewById(R.id.vote_count_label);
				  votes.setText(votes_cast + " votes");
				  
				  TextView comments = (TextView) getActivity().findViewById(R.id.comment_count_label);
				  comments.setText(result.optInt("comment_count") + " comments");
				 
				  // Agreement is fetched only on the stats-visible branch, so a profile with
				  // hidden stats never reaches updateAgreement.
				  new GetAgreementTask().execute(screenName);
				  
			 }
		 }
		 else {
			 // A null profile, meaning the fetch returned nothing, produces only this alert and
			 // leaves the views with their layout defaults.
			 ShowOfHands.showGenericAlert("Unable to retrieve profile information.", getActivity());
		 }
	 }
	 
	 public void unfollowAction() {
		 
		 if (ProfileHelper.checkGuestStatus(getActivity())) {
			 return;
		 }
			
		 // The request runs in the background, as a network call can't run on the UI thread.
		 AsyncTask.execute(new Runnable() { public void run() { SohService.unfollowUser(screenName); } });
		 // The label and handler switch immediately without waiting for the server, so the button
		 // reflects the request, not the confirmed state. The new handler calls followAction,
		 // which repeats its own guest check.
		 Button followBtn = (Button)getActivity().findViewById(R.id.follow_button);
		 followBtn.setText("Follow");
		 followBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					followAction();
				}
				 
			 });
		  
	 }

	 public void followAction() {

		 if (ProfileHelper.checkGuestStatus(getActivity())) {
			 return;
		 }
		 
		 // This mirrors unfollowAction: the request goes to a background thread and the button
		 // flips to "Unfollow" at once.
		 AsyncTask.execute(new Runnable() { public void run() { SohService.followUser(screenName); } });
		 Button followBtn = (Button)getActivity().findViewById(R.id.follow_button);
		 followBtn.setText("Unfollow");
		 followBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					unfollowAction();
				}
				 
			 });
		 
		 
	 }
	 
	 public void updateAgreement(double agreement) {
	 
		 if (getActivity() == null || getView() == null) {
			 return;
		 }
		 TextView agrees_value = (TextView)getActivity().findViewById(R.id.agrees_value);
		 
		 // Your own profile always shows 100%, whatever the fetched value. The stored name is null
		 // while no profile is stored, so the comparison starts from screenName.
		 if (screenName.equals(up.screenName)) {
			 agrees_value.setText("100%");
		 }
		 else {
			 // The null check covers only this branch; the own-profile branch above calls setText
			 // without one.
			 if (agrees_value != null) {
				 // The cast truncates: 87.9 shows as "87%".
				 agrees_value.setText((int) agreement + "%");
			 }
		 }
	 }
	 
	 private class GetProfileTask extends AsyncTask<String, Integer, JSONObject> {
		 
		 @Override
		  protected JSONObject doInBackground(String...params) {
			  return SohService.loadPublicProfile(params[0]);
		  }

		 @Override
		  protected void onPostExecute(JSONObject prof) {        
			 
			 // prof may be null, and updateUI turns that case into an alert.
			 updateUI(prof);
			 
		   }	
	}    
	 
	 private class GetAgreementTask extends AsyncTask<String, Integer, Double> {
		 
		 @Override
		  protected Double doInBackground(String...params) {
			  return SohService.loadAgreement(params[0]);
		  }

		 @Override
		  protected void onPostExecute(Double agr) {        
			 
			  // agr is unboxed into a double here, so a null result from loadAgreement would throw
			  // NullPointerException on this line.
			  updateAgreement(agr);
			 
		   }	
} 
}
