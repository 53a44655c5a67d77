/*
 * Loads the stored user profile into a tablet editing screen, fills its fields and stat labels,
 * lets the user choose demographic values from list dialogs, and lets them set an avatar from the
 * camera or the gallery. Saving is a chain of steps: validateAndSaveUserProfile starts
 * CheckZipTask, whose result leads to checkOrValidateProfile, which may go through
 * ScreenNameCheckTask before finishNonGuestValidation and finishValidationAndSave, which stores
 * the profile locally and starts SaveUserProfileTask. The static up field is the shared state:
 * onCreateView loads it, dialog listeners and validation steps write into it, and the background
 * save uploads it. An avatar result reaches onActivityResult, which shows the progress dialog held
 * in dialog and starts a photo task; that task uploads the image, refreshes the profile from the
 * server, stores it, updates the image views and dismisses the dialog.
 */
package com.valvoza.soh.activity.tablet.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.profile.UpdateAvatarService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class EditProfileTabletFragment extends Fragment {

	/**
	 * File name in the external storage root that the camera writes its photo into and that
	 * ProcessPhotoTask reads back through getTempFile.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	/**
	 * Set in ProcessPhotoTask.doInBackground to the path of the PNG copy and read in its
	 * onPostExecute; it stays empty until a camera photo has been processed.
	 */
	private String newAvatarFilename = "";
	/**
	 * Static, so every instance of this fragment shares one profile; onCreateView replaces it each
	 * time the view is built, and later edits only reach storage when finishValidationAndSave
	 * runs.
	 */
	public static UserProfile up;
	
	/**
	 * Holds the progress dialog from the latest onActivityResult, so the photo task that runs next
	 * can dismiss it in onPostExecute.
	 */
	private DialogInterface dialog;
	/**
	 * Hands the entered name to ScreenNameCheckTask, which takes no parameters; it is copied into
	 * up.screenName only after the server reports the name is free.
	 */
	private String screenNameToCheck;
	
	
	/**
	 * Reads the profile from the data provider every time the view is built, so the form shows
	 * what is stored rather than earlier unsaved edits. Guest profiles get no screen name,
	 * location, URL, avatar or stats setup, and their rows are hidden.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile_tablet, container, false);
		SohDataProvider sohDataProvider = new SohDataProvider(getActivity());
		up = sohDataProvider.getUserProfile();
		// The provider is closed straight after the read; the UserProfile object it returned is
		// still used for the rest of the method.
		sohDataProvider.close();

		boolean firstTime = up.guest;

		EditText zipCodeEdit = (EditText) v.findViewById(R.id.zipCodeEdit);
		zipCodeEdit.setText(up.zipCode);

		if (!up.guest) {

			EditText screenNameEdit = (EditText) v.findViewById(R.id.screenNameEdit);
			screenNameEdit.setText(up.screenName);

			EditText userLocationEdit = (EditText) v.findViewById(R.id.locationEdit);
			userLocationEdit.setText(up.userLocation);

			EditText aboutUrlEdit = (EditText) v.findViewById(R.id.aboutUrlEdit);
			aboutUrlEdit.setText(up.aboutUrl);


			TextView statsFollowers = (TextView) v.findViewById(R.id.followers_label);
			statsFollowers.setText(up.followerCount + " Followers");
			
			TextView nameLabel = (TextView) v.findViewById(R.id.screen_name_label);
			nameLabel.setText(up.screenName);
			
			TextView locationLabel = (TextView) v.findViewById(R.id.location_label);
			// A location is shown only when it is longer than one character, so a stored value of
			// "X" leaves the label blank.
			String locationText = (up.userLocation != null && up.userLocation.length() > 1) ? up.userLocation : "";
			locationLabel.setText(locationText);
			
			TextView commentLabel = (TextView) v.findViewById(R.id.comments_label);
			commentLabel.setText(up.commentCount + " comments");
			
			
			ImageView avatarImage = (ImageView) v.findViewById(R.id.profile_avatar_image);
			// The avatar is loaded only when its URL is longer than two characters; the tag
			// records which URL the view holds, and ProcessGalleryPhotoTask sets it the same way.
			if (up.avatarUrl != null && up.avatarUrl.length() > 2) {
				avatarImage.setTag(up.avatarUrl);

				Glide.with(this).load(up.avatarUrl).into(avatarImage);
			}
			avatarImage.setClickable(true);
			avatarImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The picker opens only on devices that report a camera, so without one the
					// gallery option cannot be reached either.
					if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						showAddPhotoPopup();
					} 
				}
			});

			CheckBox statsVisible = (CheckBox) v.findViewById(R.id.statsVisibleEdit);
			statsVisible.setChecked(up.statsVisible);
		} else {

			// The guest branch hides these three rows and leaves their edits empty;
			// checkOrValidateProfile skips their validation for guests as well.
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.screen_name_layout);
			layout.setVisibility(View.GONE);

			LinearLayout locationLayout = (LinearLayout) v.findViewById(R.id.location_layout);
			locationLayout.setVisibility(View.GONE);

			LinearLayout aboutUrlLayout = (LinearLayout) v.findViewById(R.id.abouturl_layout);
			aboutUrlLayout.setVisibility(View.GONE);
		}

		TextView userTypeText = (TextView) v.findViewById(R.id.profile_type_text);
		// The first matching flag wins, in this order, so a profile flagged both pro and guest
		// shows "Pro User".
		if (up.pro)
			userTypeText.setText("Pro User");
		else if (up.power)
			userTypeText.setText("Power User");
		else if (up.enterprise)
			userTypeText.setText("Enterprise User");
		else if (up.guest)
			userTypeText.setText("Guest User");
		else
			userTypeText.setText("Standard User");

		TextView blueVotesText = (TextView) v.findViewById(R.id.blue_votes_text);
		// Integer division truncates the percentage: 2 left and 1 right votes give 200 / 3 = 66%.
		// A total of zero takes the else branch so no division by zero happens.
		int totalVotes = up.leftVotes + up.rightVotes;
		if (totalVotes > 0)
			blueVotesText.setText(((up.leftVotes * 100) / totalVotes) + "% Blue Votes");
		else
			blueVotesText.setText("0% Blue Votes");
		
		TextView likePollsText = (TextView) v.findViewById(R.id.like_polls_text);
		// Same rule as the vote share: 1 upvote and 3 downvotes give 100 / 4 = 25%.
		int totalPollVotes = up.myPollUpvotes + up.myPollDownvotes;
		if (totalPollVotes > 0)
			likePollsText.setText(((up.myPollUpvotes * 100) / totalPollVotes) + "% Liked Polls");
		else
			likePollsText.setText("0% Liked Polls");

		TextView pollCountText = (TextView) v.findViewById(R.id.poll_count_text);
		pollCountText.setText(up.publishedPolls + " Polls");
		
		EditText yearOfBirthEdit = (EditText) v.findViewById(R.id.yearOfBirthEdit);
		// Only a stored value of exactly four characters is shown; any other value gives an empty
		// field.
		if (up.yearOfBirth != null && up.yearOfBirth.length() == 4) {
			yearOfBirthEdit.setText(up.yearOfBirth);
		} else {
			yearOfBirthEdit.setText("");
		}

		// Each demographic row passes a section key to showOptions, and the key has to match one
		// of the strings compared there, or the dialog opens with no title and no items.
		LinearLayout genderLayout = (LinearLayout) v.findViewById(R.id.gender_edit);
		genderLayout.setClickable(true);
		genderLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("gender");
			}
		} );
		
		LinearLayout partyLayout = (LinearLayout) v.findViewById(R.id.party_edit);
		partyLayout.setClickable(true);
		partyLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("party");
			}
		} );
		
		LinearLayout hhstatusLayout = (LinearLayout) v.findViewById(R.id.hhstatus_edit);
		hhstatusLayout.setClickable(true);
		hhstatusLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("hhstatus");
			}
		} );
		
		LinearLayout incomeLayout = (LinearLayout) v.findViewById(R.id.income_edit);
		incomeLayout.setClickable(true);
		incomeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("income");
			}
		} );
		
		LinearLayout raceLayout = (LinearLayout) v.findViewById(R.id.race_edit);
		raceLayout.setClickable(true);
		raceLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("race");
			}
		} );
		
		LinearLayout religionLayout = (LinearLayout) v.findViewById(R.id.religion_edit);
		religionLayout.setClickable(true);
		religionLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("religion");
			}
		} );
		
		LinearLayout educationLayout= (LinearLayout) v.findViewById(R.id.education_edit);
		educationLayout.setClickable(true);
		educationLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOptions("education");
			}
		} );

		// A null value is shown as empty text, and choosing "(No Choice)" stores an empty string,
		// so both cases look the same on screen.
		TextView genderText = (TextView) v.findViewById(R.id.gender_text);
		if (up.gender != null)
			genderText.setText(up.gender);
		else
			genderText.setText("");
		
		TextView ppText = (TextView) v.findViewById(R.id.pp_text);
		if (up.party != null)
			ppText.setText(up.party);
		else
			ppText.setText("");
		
		TextView hhstatusText = (TextView) v.findViewById(R.id.hhstatus_text);
		if (up.householdStatus != null)
			hhstatusText.setText(up.householdStatus);
		else
			hhstatusText.setText("");
		
		TextView incomeText = (TextView) v.findViewById(R.id.income_text);
		if (up.income != null)
			incomeText.setText(up.income);
		else
			incomeText.setText("");
		
		TextView raceText = (TextView) v.findViewById(R.id.race_text);
		if (up.race != null)
			raceText.setText(up.race);
		else
			raceText.setText("");
		
		TextView religionText = (TextView) v.findViewById(R.id.religion_text);
		if (up.religion != null)
			religionText.setText(up.religion);
		else
			religionText.setText("");
		
		TextView educationText = (TextView) v.findViewById(R.id.education_text);
		if (up.educationLevel != null)
			educationText.setText(up.educationLevel);
		else
			educationText.setText("");

		// The box is only ever checked here; when commenting is false, it keeps the state the
		// layout gives it.
		CheckBox comment = (CheckBox) v.findViewById(R.id.commentingEdit);
		if (up.commenting)
			comment.setChecked(true);

		EditText email = (EditText) v.findViewById(R.id.emailEdit);
		email.setText(up.email);

		Button save = (Button) v.findViewById(R.id.profilesave);

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateAndSaveUserProfile();
			}
		});
		
		// The click handler casts the host to TabletActivity, so this fragment throws a
		// ClassCastException on click if another activity hosts it.
		LinearLayout publishedPollsLayout = (LinearLayout) v.findViewById(R.id.published_polls_button);
		publishedPollsLayout.setClickable(true);
		publishedPollsLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((TabletActivity) getActivity()).showPublishedPolls(up.screenName);
			}
		} );
		
		TextView joinedText = (TextView) v.findViewById(R.id.joined_label);
		java.util.Date joinedDate = new java.util.Date();
		// The joined value is multiplied by 1000 to get milliseconds for setTime. Both factors are
		// cast to long first, so a value such as 1,500,000,000 becomes 1,500,000,000,000 instead
		// of overflowing int.
		joinedDate.setTime((long)up.joined * (long)1000);
		Log.v("ProfileAdapter", "joined value is " + up.joined);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
		joinedText.setText("Joined " + sdf.format(joinedDate));
		
		TextView answeredPollsText = (TextView) v.findViewById(R.id.answered_label);
		// Java evaluates + from left to right, so the two vote counts are added as numbers before
		// the text is appended: 3 and 4 give "7 polls answered".
		String answeredText = up.leftVotes + up.rightVotes + " polls answered";
		answeredPollsText.setText(answeredText);

		LinearLayout collegesButton = (LinearLayout) v.findViewById(R.id.profile_colleges_button);
		collegesButton.setClickable(true);
		collegesButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			
				((TabletActivity) getActivity()).showProfileColleges();
			}
		} );
		
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * First step of saving. It hides the keyboard, copies the zip into up and starts CheckZipTask;
	 * nothing else is validated until the zip lookup comes back on the main thread.
	 */
	private void validateAndSaveUserProfile() {

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Fields are looked up through the activity, so this works only while the fragment's view
		// is attached to it.
		EditText zipCodeEdit = (EditText) getActivity().findViewById(R.id.zipCodeEdit);
		up.zipCode = zipCodeEdit.getText().toString();
		new CheckZipTask().execute(zipCodeEdit.getText().toString());
		
	}
	
	/**
	 * Runs from CheckZipTask.onPostExecute after a recognized zip. For non-guests it either hands
	 * off to the asynchronous name check or finishes validation synchronously. Both paths end in
	 * finishValidationAndSave.
	 */
	private void checkOrValidateProfile() {

		if (!up.guest) {
			EditText screenNameEdit = (EditText) getActivity().findViewById(R.id.screenNameEdit);
			String screenName = screenNameEdit.getText().toString();
			// The name must be 3 to 15 letters or digits: "ab" fails on length and "abc_1" fails
			// the pattern. On failure an alert is shown and nothing is saved.
			if (!screenName.matches("^[A-Za-z0-9]+$") || screenName.length() < 3 || screenName.length() > 15) {
				ShowOfHands.showGenericAlert("Screen name must be between 3 and 15 alpha numeric characters", getActivity());
				return;
			}
			
			// Only a changed name needs a server check. After starting the task this method
			// returns, and ScreenNameCheckTask.onPostExecute carries on with the same remaining
			// steps.
			if (screenName != null && screenName.length() > 0 && up.screenName != null && !up.screenName.equals(screenName)) {
				this.screenNameToCheck = screenName;
				// the check task finishes validation and saves once the name is confirmed
				new ScreenNameCheckTask().execute();
				return;
			}
			// With an unchanged name, the other non-guest fields are checked here, and a false
			// result stops the save before anything is stored.
			boolean ok = finishNonGuestValidation();
			if (!ok)
				return;
		}
		
		finishValidationAndSave();
		return;
	}
	
	/**
	 * Last step of the chain. It checks year and email, writes them into up, stores the profile
	 * locally, sets UserProfile.dirty and then starts the upload. Any failed check shows an alert
	 * and returns before the local store.
	 */
	public void finishValidationAndSave() {
		EditText yearOfBirthEdit = (EditText) getActivity().findViewById(R.id.yearOfBirthEdit);
		String yearOfBirth = yearOfBirthEdit.getText().toString();
		// An empty year is accepted. Otherwise the value must be four digits from 1900 to 2001.
		// The pattern test comes before parseInt, so "19a5" is rejected without a
		// NumberFormatException.
		if (yearOfBirth != null && yearOfBirth.length() > 0 && (yearOfBirth.length() != 4 || !yearOfBirth.matches("^[0-9]+$") || Integer.parseInt(yearOfBirth) < 1900 || Integer.parseInt(yearOfBirth) > 2001)) {
			ShowOfHands.showGenericAlert("Year of Birth entered needs to be between 1900 and 2000", getActivity());
			return;
		}
		up.yearOfBirth = yearOfBirthEdit.getText().toString();

		EditText emailEdit = (EditText) getActivity().findViewById(R.id.emailEdit);
		String email = emailEdit.getText().toString();
		if (email != null && email.length() > 0 && !email.matches("^[A-Za-z0-9@.]+$") || email.length() > 50) {
			ShowOfHands.showGenericAlert("Email must be less than 50 alpha numeric characters", getActivity());
			return;
		}

		up.email = email;
		up.commenting = ((CheckBox) getActivity().findViewById(R.id.commentingEdit)).isChecked();

		// The profile is written to local storage before the background upload starts.
		SohDataProvider sohDataProvider = new SohDataProvider(getActivity());
		sohDataProvider.saveUserProfile(up);
		UserProfile.dirty = true;
		sohDataProvider.close();

		new SaveUserProfileTask().execute();
	}
	
	/**
	 * Returns false at the first invalid field, after showing an alert. A field that passed before
	 * that is already written into up, so a valid location survives in memory even when the URL is
	 * rejected.
	 */
	public boolean finishNonGuestValidation() {
		
		EditText userLocationEdit = (EditText) getActivity().findViewById(R.id.locationEdit);
		String userLocation = userLocationEdit.getText().toString();
		// Locations up to 25 characters pass; 26 or more are rejected.
		if (userLocation != null && userLocation.length() > 0 && userLocation.length() > 25) {
			ShowOfHands.showGenericAlert("Location must be less than 25 characters", getActivity());
			return false;
		}
		up.userLocation = userLocation;

		EditText aboutUrlEdit = (EditText) getActivity().findViewById(R.id.aboutUrlEdit);
		String aboutUrl = aboutUrlEdit.getText().toString();
		// An empty URL is allowed. Otherwise the pattern takes an optional http or https scheme,
		// at least one dotted host label and an optional path: "example.com/about" passes and
		// "localhost" fails because it has no dot.
		if (aboutUrl != null && aboutUrl.length() > 0
				&& !aboutUrl
				.matches("(http(s)?://)?([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&amp;=]*)?")) {
			ShowOfHands.showGenericAlert("About URL needs to be a valid URL", getActivity());
			return false;
		}
		up.aboutUrl = aboutUrl;

		// The stats visibility box needs no check and is copied into up as it stands.
		CheckBox statsVisibleEdit = (CheckBox) getActivity().findViewById(R.id.statsVisibleEdit);
		up.statsVisible = statsVisibleEdit.isChecked();
		return true;
	}

	/**
	 * Opens a list dialog for one demographic section. A choice writes straight into the matching
	 * field of up and updates its label, but nothing is stored until the user saves. The last item
	 * in each list, "(No Choice)", stores an empty string.
	 */
	private void showOptions(final String section) {
		final CharSequence[] genderitems = { "Male", "Female", "(No Choice)" };

		final CharSequence[] partyitems = { "Democrat", "Republican",
				"Independent", "Libertarian", "Other", "(No Choice)" };

		final CharSequence[] hhstatusitems = { "Single (no kids)",
				"Single (w/kids)", "Married (no kids)", "Married (w/kids)",
				"Domestic Partners (no kids)", "Domestic Partners (w/kids)",
				"(No Choice)" };

		final CharSequence[] incomeitems = { "under $25,000",
				"$25,001 - $50,000", "$50,000 - $74,999",
				"$75,000 - $100,000", "$100,001 - $150,000", "over $150,000",
				"(No Choice)" };

		final CharSequence[] raceitems = { "White / Caucasian", "Hispanic",
				"Black / African American", "Asian / Pacific Islander",
				"Arabic / Middle Eastern", "Native American", "Other / Mixed",
				"(No Choice)" };

		final CharSequence[] religionitems = { "Agnostic", "Atheist",
				"Buddhist", "Christian (Protestant)", "Christian (Catholic)",
				"Christian (Other)", "Jewish", "Hindu", "Muslim", "Other",
				"(No Choice)" };

		final CharSequence[] educationitems = { "Current K-12",
				"High School Diploma", "Current Undergraduate",
				"Associate's Degree", "Bachelor's Degree", "Master's Degree",
				"Doctoral Degree", "(No Choice)" };

		// Returns when the fragment is detached, because the dialog builder and the listeners need
		// the activity.
		if (getActivity() == null)
			return;

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


			// In each section the case labels mirror the array indices, and only the last index
			// clears the value; adding an item to an array also means moving that clearing case,
			// or the new item will not be handled.
			if ("gender".equals(section)) {
				builder.setTitle("Choose Gender");
				builder.setItems(genderitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView genderText = (TextView) getActivity()
										.findViewById(R.id.gender_text);
								switch (item) {
								case 0:
								case 1:
									up.gender = genderitems[item].toString();
									genderText.setText(up.gender);
									break;
								case 2:
									up.gender = "";
									genderText.setText(up.gender);
									break;
								}
							}
						});
			}

			if ("party".equals(section)) {
				builder.setTitle("Choose Political Party");
				builder.setItems(partyitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView party = (TextView) getActivity()
										.findViewById(R.id.pp_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
									up.party = partyitems[item].toString();
									party.setText(up.party);
									break;
								case 5:
									up.party = "";
									party.setText(up.party);
									break;
								}
							}
						});
			}

			if ("hhstatus".equals(section)) {
				builder.setTitle("Choose Household Status");
				builder.setItems(hhstatusitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView hhstatus = (TextView) getActivity()
										.findViewById(R.id.hhstatus_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									up.householdStatus = hhstatusitems[item]
											.toString();
									hhstatus.setText(up.householdStatus);
									break;
								case 6:
									up.householdStatus = "";
									hhstatus.setText(up.householdStatus);
									break;
								}
							}
						});
			}

			if ("income".equals(section)) {
				builder.setTitle("Choose Household Income");
				builder.setItems(incomeitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView income = (TextView) getActivity()
										.findViewById(R.id.income_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									up.income = incomeitems[item].toString();
									income.setText(up.income);
									break;
								case 6:
									up.income = "";
									income.setText(up.income);
									break;
								}
							}
						});
			}

			if ("race".equals(section)) {
				builder.setTitle("Choose Race");
				builder.setItems(raceitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView race = (TextView) getActivity()
										.findViewById(R.id.race_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
									up.race = raceitems[item].toString();
									race.setText(up.race);
									break;
								case 7:
									up.race = "";
									race.setText(up.race);
									break;
								}
							}
						});
			}

			if ("religion".equals(section)) {
				builder.setTitle("Choose Religion");
				builder.setItems(religionitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView religion = (TextView) getActivity()
										.findViewById(R.id.religion_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									up.religion = religionitems[item]
											.toString();
									religion.setText(up.religion);
									break;
								case 10:
									up.religion = "";
									religion.setText(up.religion);
									break;
								}
							}
						});
			}

			if ("education".equals(section)) {
				builder.setTitle("Choose Education Level");
				builder.setItems(educationitems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								TextView education = (TextView) getActivity()
										.findViewById(R.id.education_text);
								switch (item) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
									up.educationLevel = educationitems[item]
											.toString();
									education.setText(up.educationLevel);
									break;
								case 7:
									up.educationLevel = "";
									education.setText(up.educationLevel);
									break;
								}
							}
						});
			}

			// An unmatched section key leaves the builder with neither title nor items, and that
			// empty dialog is still shown.
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offers camera or gallery. Camera starts with request code 0 and gallery with 1, and
	 * onActivityResult uses these codes to pick the processing task, so the two have to stay in
	 * step.
	 */
	private void showAddPhotoPopup() {

		final CharSequence[] items = { "Take a Picture", "Select from Gallery" };

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Set Avatar");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full-size photo into the temp file, shared through
						// the FileProvider. ProcessPhotoTask later reads the same file through
						// getTempFile.
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(getActivity(), "com.valvoza.soh.provider", getTempFile()));
						// Lets the camera app write into the content URI that the FileProvider
						// hands out for the temp file.
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent.putExtra("android.intent.extra.screenOrientation",
								ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						startActivityForResult(intent, 0);
						break;
					case 1:
						// Picks from the external images collection; the returned content URI is
						// turned into a file path by getPath before decoding.
						Intent i = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						i.setType("image/*");
						startActivityForResult(i, 1);
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Create a file to hold the temp photo.
	 */
	public File getTempFile(Context context) {
		// it will be stored on the most accessible part of the sd card
		// in the app directory
		File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		// Creates a folder named after the package in the external storage root when it is
		// missing, and returns image.tmp inside it.
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "image.tmp");
	}

	/**
	 * File URI of the same temp file that the camera writes into.
	 */
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Create a file to hold the temp photo.
	 */
	private File getTempFile() {
		// Returns null when external storage is not mounted. createNewFile leaves an existing file
		// in place, and an IOException is ignored, so the File is returned even when it could not
		// be created.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File temporaryHolder = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
			try {
				temporaryHolder.createNewFile();
			} catch (IOException e) {}
			return temporaryHolder;
		} else {
			return null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// The request code chooses the task: 0 for camera, 1 for gallery. The progress dialog is
		// stored in dialog before the task starts, because the task's onPostExecute dismisses it.
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				if (resultCode == getActivity().RESULT_OK) {
					dialog = ProgressDialog.show(getActivity(), "", 
							"Processing photo... Please wait...", true);
					new ProcessPhotoTask().execute();
				}
			}
			break;

		case 1:
			if (resultCode == getActivity().RESULT_OK){  
				// The gallery URI is turned into a file path because ExifInterface and
				// BitmapFactory in ProcessGalleryPhotoTask read by path.
				Uri imageUri = intent.getData();
				Log.d("ProfileActivity", "image uri is " + imageUri + " data " + intent.getData() + " uri is  " + intent.getData());
				String photoPath = getPath(imageUri);

				dialog = ProgressDialog.show(getActivity(), "", 
						"Processing photo... Please wait...", true);
				new ProcessGalleryPhotoTask().execute(photoPath);
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Decodes the camera photo from the temp file and rotates it to match its EXIF orientation. It
	 * uploads the image, refreshes and stores the profile, and writes a PNG copy, which
	 * onPostExecute shows in both avatar views.
	 */
	private class ProcessPhotoTask extends AsyncTask<Void, Void, String> {


		@Override
		protected String doInBackground(Void... params) {

			Log.d("EditProfileTabletFragment", "selecting camera image was ok");
			File tempPhotoFile = getTempFile();
			Bitmap picture;

			picture = null;	
			try {
				String imagePath = Uri.fromFile(getTempFile()).getPath();
				ExifInterface exif = new ExifInterface(imagePath);
				// A missing orientation tag gives -1, which matches no branch, so the photo is
				// used without rotation.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				System.out.println("rotation is " + orientation);
				boolean needToRotate = false;
				Matrix matrix = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.v("ProfileActivity", "rotating 90");
					needToRotate = true;
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.v("ProfileActivity", "rotating 180");
					needToRotate = true;
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.v("ProfileActivity", "rotating 270");
					needToRotate = true;
					matrix.postRotate(270);
				}

				// Only photos that need rotating go through SohService.getResizedBitmap with 300
				// before the rotation matrix is applied; the other branch decodes the file as it
				// stands.
				if (needToRotate) {
					Bitmap bmp = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(), Uri.fromFile(tempPhotoFile));
					bmp = SohService.getResizedBitmap(bmp,  300);
					picture = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), 
							matrix, true);  
					// picture is built from bmp through the rotation matrix, so the intermediate
					// bitmap is released here.
					bmp.recycle();
				} else
					picture = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(),
							Uri.fromFile(tempPhotoFile));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Nothing decoded: nothing is uploaded and the avatar stays as it was.
			if (picture == null) return null;

			// After the upload, the profile is fetched from the server, merged into the stored
			// profile and saved; the local up declared below hides the static field, which keeps
			// its earlier values.
			UpdateAvatarService uas = new UpdateAvatarService();
			uas.run(picture);
			JSONObject profile = SohService.refreshProfile();

			SohDataProvider sohDataProvider = new SohDataProvider(getActivity());
			UserProfile up = sohDataProvider.getUserProfile();

			up.loadDataFromServer(profile);
			sohDataProvider.saveUserProfile(up);
			sohDataProvider.close();

			// The PNG copy goes to the external storage root so onPostExecute can decode a reduced
			// version; a failed write is printed, and the views then get whatever
			// decodeSampleImage returns for that path.
			newAvatarFilename = Environment.getExternalStorageDirectory() + "/";
			newAvatarFilename += "newavatar.png";
			try {
				FileOutputStream os = new FileOutputStream(newAvatarFilename);
				// PNG is lossless, so Bitmap.compress ignores the quality value of 90.
				picture.compress(Bitmap.CompressFormat.PNG, 90, os);
				os.close();
			} catch (Exception ex) { ex.printStackTrace(); }

			picture.recycle();

			return "OK";
		}


		/**
		 * The PNG copy is decoded with a 150 by 150 request and put into both the profile image
		 * and the avatar_image view in the activity layout.
		 */
		protected void onPostExecute(String result) {

			if (result == null) {
				dialog.dismiss();
				return;
			}
			ImageView avatarImage = (ImageView) getActivity().findViewById(R.id.profile_avatar_image);
			Bitmap avatarBitmap = ShowOfHands.decodeSampleImage(new File(newAvatarFilename), 150, 150);
			avatarImage.setImageBitmap(avatarBitmap);

			ImageView feedImage = (ImageView) getActivity().findViewById(R.id.avatar_image);
			feedImage.setImageBitmap(avatarBitmap);

			dialog.dismiss();
			super.onPostExecute(result);
		}


	}
	

	/**
	 * Same rotate, upload and refresh steps as ProcessPhotoTask, but the gallery file is decoded
	 * by path and no PNG copy is written. It always returns "OK": errors are printed, and
	 * onPostExecute then loads the avatar URL from whatever profile is stored.
	 */
	private class ProcessGalleryPhotoTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(final String... params) {

			Log.d("PollEntryActivity", "selecting camera image was ok " + params[0]);

			Bitmap picture = null;
			try {
				String imagePath = params[0];
				ExifInterface exif = new ExifInterface(imagePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				System.out.println("rotation is " + orientation);
				boolean needToRotate = false;
				Matrix matrix = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					Log.v("ProfileActivity", "rotating 90");
					needToRotate = true;
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					Log.v("ProfileActivity", "rotating 180");
					needToRotate = true;
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					Log.v("ProfileActivity", "rotating 270");
					needToRotate = true;
					matrix.postRotate(270);
				}

				if (needToRotate) {
					Bitmap bmp = BitmapFactory.decodeFile(params[0]);
					bmp = SohService.getResizedBitmap(bmp,  300);
					picture = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), 
							matrix, true);  
					bmp.recycle();
				} else
					picture = BitmapFactory.decodeFile(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				UpdateAvatarService uas = new UpdateAvatarService();
				uas.run(picture);

				JSONObject profile = SohService.refreshProfile();

				// The data provider is opened on the background thread, using the activity's base
				// context.
				SohDataProvider sohDataProvider = new SohDataProvider(getActivity().getBaseContext());
				UserProfile up = sohDataProvider.getUserProfile();

				up.loadDataFromServer(profile);
				sohDataProvider.saveUserProfile(up);
				sohDataProvider.close();
				
				picture.recycle();
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return "OK";
		}


		protected void onPostExecute(final String result) {

			// onPostExecute reads the stored profile again, so the avatar URL shown is the one
			// saved by doInBackground, or the earlier one if that step failed.
			SohDataProvider sohDataProvider = new SohDataProvider(getActivity().getBaseContext());
			UserProfile up = sohDataProvider.getUserProfile();
			sohDataProvider.close();
			
			ImageView avatarImage = (ImageView) getActivity().findViewById(R.id.profile_avatar_image);
			avatarImage.setTag(up.avatarUrl);
			Glide.with(getActivity()).load(up.avatarUrl).into(avatarImage);

			ImageView localAvatarImage = (ImageView) getActivity().findViewById(R.id.avatar_image);
			Glide.with(getActivity()).load(up.avatarUrl).into(localAvatarImage);

			dialog.dismiss();

			super.onPostExecute(result);
		}

	}


	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, projection,
				null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}

		return uri.getPath();
	}

	/**
	 * Uploads the static up on a background thread. doInBackground always returns null, so the
	 * "saved" toast appears after every upload attempt.
	 */
	private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Profile Changes Saved", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			SohService.saveUserProfile(up);
			return null;
		}

	}

	/**
	 * Asks the server whether screenNameToCheck is free and, on the main thread, finishes the save
	 * chain that checkOrValidateProfile stopped.
	 */
	private class ScreenNameCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return SohService.screenNameIsAvailable(screenNameToCheck);
		}

		@Override
		protected void onPostExecute(Boolean isAvailable) {
			// A taken name shows an alert and stops the chain, so nothing is validated further or
			// saved.
			if (!isAvailable) {
				ShowOfHands.showGenericAlert("Screen Name already taken.  Please choose another.", getActivity());
				return;
			}

			// The new name is copied into up only now, and then the remaining steps run exactly as
			// in the unchanged-name path.
			up.screenName = screenNameToCheck;

			boolean ok = finishNonGuestValidation();
			if (!ok)
				return;
			finishValidationAndSave();
		}

	}
	
	/**
	 * Looks up the state for the entered zip off the main thread. A null map shows an alert and
	 * ends the save; otherwise state and state code go into up before validation continues.
	 */
	private class CheckZipTask extends AsyncTask<String, Void, Map<String, String>> {


		@Override
		protected Map<String, String> doInBackground(String... params) {
			return SohService.getStateForZip(params[0]);
		}

		@Override
		protected void onPostExecute(Map<String, String> stateMap) {

			if (stateMap == null)
				ShowOfHands.showGenericAlert("Zip code entered not recognized", getActivity());
			else {
				// Both values come from the map by key; a key missing from the map stores null.
				up.state = stateMap.get("state");
				up.stateCode = stateMap.get("stateCode");
				checkOrValidateProfile();
			}
		}
	}


}
