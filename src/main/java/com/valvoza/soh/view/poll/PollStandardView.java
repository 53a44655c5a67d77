/*
 * Binds one poll question, held as a JSONObject, to a list row: the author header with flairs, the
 * link, rating, options and share controls, the two vote buttons, an inline result bar, a rich
 * link preview and a footer with discuss and results buttons. setupView is the entry point; it
 * calls the other setup methods and stores the activity and adapter in fields that later click
 * handlers, dialogs and AsyncTasks read. Voting, liking and menu actions change the JSON in place,
 * then start an AsyncTask that calls a service off the main thread. After a vote or like, the
 * adapter is told to refresh, so the row is rebound from the changed JSON. That is how a new vote
 * reaches the result bar and its animation.
 */
package com.valvoza.soh.view.poll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.activity.polls.CategoryPollsActivity;
import com.valvoza.soh.activity.polls.PollResultsActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.activity.tablet.poll.PollsTabletFragment;
import com.valvoza.soh.activity.tablet.poll.PublishedPollsTabletFragment;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.InlineResultAnimation;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.helper.SharingHelper;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;
import com.valvoza.soh.service.TurnOffPollCommentingService;
import com.valvoza.soh.service.poll.UpvoteQuestionService;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PollStandardView {

	private static String TAG = "PollStandardView"; 
	/**
	 * Activity that dialogs from optionAction, showAlert and the link prompt attach to. It is
	 * assigned in setupView and voteAction, so those actions expect a row to have been bound
	 * first, and they use the activity of the most recent binding.
	 */
	Activity mContext;
	/**
	 * Labels of the last options menu built. They are kept in a field so the menu's click handler
	 * can turn the tapped index back into its label.
	 */
	CharSequence[] items;
    /**
     * Progress dialog opened by voteAction and dismissed in SubmitVoteTask.onPostExecute.
     */
    DialogInterface dialog;
	/**
	 * List adapter, assigned in setupView. It is read for its fragment on tablets and for its
	 * inlineAnimators map, and it is refreshed after a vote or like so the row is rebound.
	 */
	PollQuestionsAdapter qa = null;
	
	/**
	 * Binds the whole row in a fixed order. The header and right-hand controls come first, then
	 * the question, the vote buttons and the visibility of the vote and result areas. The inline
	 * result, the preview and the footer come last.
	 */
	public void setupView(final JSONObject pollQuestion, View v, final Activity context, final int position, PollQuestionsAdapter qa, UserProfile userProfile) {
		
		setupUserHeader(pollQuestion, v, context);
		setupRightView(pollQuestion,v,context, userProfile);


		TextView questionLabel = (TextView) v.findViewById(R.id.question_label);
		questionLabel.setText(pollQuestion.optString("question"));
		// Short questions get larger text. For example, a 30-character question gets 20sp and an
		// 80-character one gets 16sp.
		if(pollQuestion.optString("question").length() < 50) {questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,20);} else {questionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP ,16);}
		
		// Later click handlers and tasks read these fields, not the parameters, so every row's
		// handlers act through the activity and adapter of the latest setupView call.
		mContext = context;
		this.qa = qa;
		
		final Button leftButton = (Button)v.findViewById(R.id.left_vote_button);
		final Button rightButton = (Button)v.findViewById(R.id.right_vote_button);
		// Both buttons go back to grey first, so a highlight from an earlier binding of this view
		// does not stay. The chosen side is recoloured below.
		leftButton.setBackgroundColor(Color.parseColor("#898989"));
		rightButton.setBackgroundColor(Color.parseColor("#898989"));
	    leftButton.setText(pollQuestion.optString("left_answer"));
	    rightButton.setText(pollQuestion.optString("right_answer"));
	    leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Answer index 0 means the left answer and 1 the right. voteAction stores this
				// index as answer_id.
				voteAction(pollQuestion,0, context);
			}
        });
	    rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				voteAction(pollQuestion,1, context);
			}
        });
	    
	    LinearLayout voteView = (LinearLayout)v.findViewById(R.id.vote_view);
		LinearLayout resultView = (LinearLayout)v.findViewById(R.id.result_view);
		// A closed poll (open is 0) hides the voting area and always shows results, whether or not
		// the user answered.
		if(pollQuestion.optInt("open") == 0) {
			voteView.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
		}
		else {
			voteView.setVisibility(View.VISIBLE);
			// Results appear only when the stored answer text equals one of the two answer labels.
			// The chosen button takes the same blue or red that the result bar uses for that side.
			if((pollQuestion.optString("answer") != null) && pollQuestion.optString("left_answer").equals(pollQuestion.optString("answer"))) {
				
				resultView.setVisibility(View.VISIBLE);
				leftButton.setBackgroundColor(Color.parseColor("#3266b4"));
			}
			else if ((pollQuestion.optString("answer") != null) && pollQuestion.optString("right_answer").equals(pollQuestion.optString("answer"))) {
				resultView.setVisibility(View.VISIBLE);
				rightButton.setBackgroundColor(Color.parseColor("#ec322a"));
			} else  {
				resultView.setVisibility(View.GONE);
			}
		}
		
		// setupInlineResult can throw, for example from JSONObject.put or a missing box view. The
		// exception is printed so the preview and footer still get bound.
		try {
			setupInlineResult(v, pollQuestion, position, qa);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The preview is set up after the header because, when link metadata arrives, it hides the
		// poll image that the header may have just shown.
		setupPreview(pollQuestion, v, context);
		setupFooter(pollQuestion, v, context);
	}
	
	/**
	 * Sets the discuss button's label and click action, and the results button's click action. It
	 * reads mContext and qa, which setupView assigns before calling it.
	 */
	public void setupFooter(final JSONObject pollQuestion, View v, final Activity context) {
		Button commentButton = (Button)v.findViewById(R.id.comments_button);
		// A missing comment_count shows as "DISCUSS - 0".
		commentButton.setText("DISCUSS - " + pollQuestion.optInt("comment_count", 0));
		commentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inside TabletActivity, comments open in that activity's pane. Otherwise a new
				// screen starts, with the poll serialized as JSON text under the "poll" extra.
				if(context instanceof TabletActivity) {
					((TabletActivity)context).showComments(pollQuestion);
					
				}
				else {
					Intent i = new Intent(context,PollCommentsActivity.class);
					i.putExtra("poll", pollQuestion.toString());
					Date now = new Date();
					// This log reads mContext's application as GlobalState, which relies on
					// mContext having been set by setupView.
					Log.d(
							"PollStandardView", "now: " + 
							now.getTime() / 1000 + 
							" next time for an ad: " + 
							(now.getTime() / 1000 - ((GlobalState)mContext.getApplication()).adInterval) + 
							"last ad was at " + 
							SettingsHelper.lastAd + " interval: " + 
							((GlobalState)mContext.getApplication()).adInterval
					);
					context.startActivity(i);
					
				}
			}
        });
		
		Button showStatusButton = (Button)v.findViewById(R.id.results_button);
		showStatusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// On tablets, results go to the adapter's fragment only if it is one of these two
				// fragment types. For any other fragment, the tap does nothing.
				if (ShowOfHands.isTablet()) {
					if(qa.fragment instanceof PollsTabletFragment) {
						((PollsTabletFragment)qa.fragment).showResults(pollQuestion);
						
					}
					if(qa.fragment instanceof PublishedPollsTabletFragment) {
						((PublishedPollsTabletFragment)qa.fragment).showResults(pollQuestion);
					}
				}
				else {
					// Phones open PollResultsActivity with the same "poll" JSON extra that the
					// comments screen gets.
					Intent i = new Intent(context,PollResultsActivity.class);
					i.putExtra("poll", pollQuestion.toString());
					
					context.startActivity(i);
					
				}
			}
        });
	}
	
	/**
	 * Fills the author header from the poll JSON: name, location, avatar, posting time, category,
	 * poll image and up to four flair slots. Rows without a screen name are shown as posted by the
	 * app itself.
	 */
	public void setupUserHeader(final JSONObject pollQuestion, View v, final Activity context) {
		TextView screenNameLabel = (TextView)v.findViewById(R.id.screen_name_label);
		TextView locationLabel = (TextView)v.findViewById(R.id.location_label);
		final ImageView avatarButton = (ImageView)v.findViewById(R.id.avatar_button);
		TextView postedLabel = (TextView)v.findViewById(R.id.posted_label);
		
		TextView categoryLabel = (TextView)v.findViewById(R.id.category_label);
		ImageView pollImage = (ImageView)v.findViewById(R.id.poll_image);
		
		DateTimeFormatter iso = ISODateTimeFormat.dateTimeNoMillis();
        // "created" is parsed as an ISO timestamp without milliseconds, and a fixed fallback is
        // used when the key is absent. parseDateTime throws on malformed text, and nothing here
        // catches that.
        DateTime d = iso.parseDateTime(pollQuestion.optString("created","2012-09-09T11:00:00Z"));
        Date date = d.toDate();
        
        long now = System.currentTimeMillis();
		
		// Posting time is shown relative to now at minute resolution, for example "5 minutes ago".
		postedLabel.setText( DateUtils.getRelativeTimeSpanString(date.getTime(),now,DateUtils.MINUTE_IN_MILLIS ) );
		
		// Number of the next free flair slot. It starts at 2 on the assumption that the verified
		// badge takes slot 1, and drops to 1 below for unverified submitters.
		int questionFlairCount = 2;
		// An empty or missing screen name means the app is the author. The header then shows the
		// app's name and icon, with an avatar that cannot be clicked.
		if(pollQuestion.optString("screen_name","").length() < 1) {
			locationLabel.setText("asks...");
			screenNameLabel.setText("Show of Hands");
			// Calendar.MONTH counts from zero, so 11 is the twelfth month. On that one month and
			// day, the alternate icon replaces the normal one.
			if(Calendar.getInstance().get(Calendar.MONTH) == 11 && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 25) {
				avatarButton.setImageResource(R.drawable.icon_christmas);
			} else {
				avatarButton.setImageResource(R.drawable.icon);
			}
			avatarButton.setClickable(false);
		} else {
			screenNameLabel.setText(pollQuestion.optString("screen_name"));
			// Only avatar URLs longer than 5 characters are loaded with Glide. Anything shorter
			// falls back to the default avatar.
			if (pollQuestion.optString("avatar_url") != null && pollQuestion.optString("avatar_url").length() > 5) {
				if(context == null) {
					Log.d("PollStandardView", "context is null");
				}
				Glide.with(context).load(pollQuestion.optString("avatar_url")).into(avatarButton);
			} else {
				avatarButton.setImageResource(R.drawable.default_avatar);
			}
			// The literal text "null" counts as no location, so the label is blanked rather than
			// showing that word.
			if(pollQuestion.optString("location") == null || "null".equals(pollQuestion.optString("location"))) {
				locationLabel.setText("");
			} else {
				locationLabel.setText(pollQuestion.optString("location",""));
			}

			// Clickable is set again because this same view may have been made non-clickable for
			// an app-authored poll in an earlier binding.
			avatarButton.setClickable(true);
			avatarButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        Intent i = new Intent(context,ProfileDetailActivity.class);
                        i.putExtra("screen_name", pollQuestion.optString("screen_name"));
                        context.startActivity(i);
                }
        	});
		}

		// A final copy, so the click listener below can capture the view.
		final ImageView pollImageView = pollImage;

		// Some row layouts may have no poll_image view, so the lookup can return null.
		if(pollImageView != null) {
			// An image_url longer than 2 characters shows the image and makes it open the zoomed
			// view.
			if(pollQuestion.optString("image_url") != null && pollQuestion.optString("image_url").length() > 2) {
				Glide.with(context).load(pollQuestion.optString("image_url")).into(pollImage);
				pollImage.setVisibility(View.VISIBLE);
				pollImage.setClickable(true);
				pollImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						photoZoomAction(pollQuestion,pollImageView,"poll", context);
					}
				});
			} else {
				pollImage.setVisibility(View.GONE);
			}
		}
		
		// The "General" category and names of 2 or fewer characters are shown as an empty,
		// non-clickable label.
		if("General".equals(pollQuestion.optString("category"))  || pollQuestion.optString("category") == null || pollQuestion.optString("category").length() <= 2) {
			categoryLabel.setText("");
			categoryLabel.setClickable(false);
		} else {
			categoryLabel.setText(pollQuestion.optString("category"));
			// Inside CategoryPollsActivity the label is not a link. Elsewhere a tap opens that
			// activity with the category name and id.
			if(context instanceof CategoryPollsActivity) {
				categoryLabel.setClickable(false);
			} else {
				categoryLabel.setClickable(true);
				Log.d(TAG, "setting category clickable");
				categoryLabel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "tapping category");
						Intent i = new Intent(context,CategoryPollsActivity.class);
						i.putExtra("category", pollQuestion.optString("category"));
						i.putExtra("category_id", pollQuestion.optInt("category_id"));
						context.startActivity(i);
					}
				});
			}
		}
	 	
		
		// App-authored polls show no flairs, so all four slots are hidden.
		if(pollQuestion.optString("screen_name","").length() < 1 ) {
			ImageView flair1v = (ImageView)v.findViewById(R.id.flair1);
			ImageView flair2v = (ImageView)v.findViewById(R.id.flair2);
			ImageView flair3v = (ImageView)v.findViewById(R.id.flair3);
			ImageView flair4v = (ImageView)v.findViewById(R.id.flair4);
			flair1v.setVisibility(View.GONE);
			flair2v.setVisibility(View.GONE);
			flair3v.setVisibility(View.GONE);
			flair4v.setVisibility(View.GONE);
		} else {
			// the verified badge always takes the first flair slot
			if(pollQuestion.optInt("submitter_verified",0) == 1) {
				// Slots are found by name: "flair" plus a number resolves to R.id.flair1 and so
				// on. The layout must therefore define flair1 through flair4.
				int questionFlairResourceId = context.getResources().getIdentifier("flair" + 1, "id", context.getPackageName());
				ImageView verifiedFlair = (ImageView)v.findViewById(questionFlairResourceId);
				verifiedFlair.setImageResource(R.drawable.green_verified);
				verifiedFlair.setVisibility(View.VISIBLE);
			} else {
				// Without the badge, the years flair moves into slot 1.
				questionFlairCount = 1;
			}
			
			DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
	        // The join time is parsed like "created", with a fixed fallback timestamp when the key
	        // is absent.
	        DateTime dt = fmt.parseDateTime(pollQuestion.optString("submitter_joined", "2019-09-09T11:00:00Z"));
	        Date joined = dt.toDate();
	        
	        // Whole years are counted by truncated division: first whole days since joining, then
	        // divided by 365, which ignores leap days. For example, 1900 days gives 5 and 1800
	        // days gives 4.
	        long yearsConvert = (now-joined.getTime())/86400000;
	        yearsConvert /= 365;
	        
	        Log.d(TAG, "years is " + yearsConvert + " joined is: " + joined);
			
			// The view for the years flair is looked up before the switch. When no years flair is
			// set, this slot is hidden by the loop below.
			int questionYearResourceId = context.getResources().getIdentifier("flair" + questionFlairCount, "id", context.getPackageName());
			ImageView yearsFlair = (ImageView)v.findViewById(questionYearResourceId);
			// Members under 5 years get no years flair, 5 to 9 years get a digit keycap, and 10 or
			// more get the crown. Each flair shown advances the slot counter.
			switch((int) yearsConvert) {
				case 0: break;
				case 1: break;
				case 2: break;
				case 3: break;
				case 4: break;
				case 5: yearsFlair.setImageResource(R.drawable.keycap_digit_five); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
				case 6: yearsFlair.setImageResource(R.drawable.keycap_digit_six); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
				case 7: yearsFlair.setImageResource(R.drawable.keycap_digit_seven); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
				case 8: yearsFlair.setImageResource(R.drawable.keycap_digit_eight); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
				case 9: yearsFlair.setImageResource(R.drawable.keycap_digit_nine); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
				default: yearsFlair.setImageResource(R.drawable.crown); yearsFlair.setVisibility(View.VISIBLE); questionFlairCount++; break;
			}
			
			// Hides every slot from the next free one up to flair4. For example, a verified 7-year
			// member has badge in 1 and keycap in 2, so the counter is 3 and slots 3 and 4 are
			// hidden. An unverified 2-year member hides slots 1 to 4.
			for(int i = questionFlairCount; i < 5; i++) {
				int questionFlairResourceId = context.getResources().getIdentifier("flair" + i, "id", context.getPackageName());
				ImageView hiddenFlair = (ImageView)v.findViewById(questionFlairResourceId);
				hiddenFlair.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets up the source-link button, the like thumb and count, and the options and share buttons.
	 * Each control depends on the poll's "type".
	 */
	public void setupRightView(final JSONObject pollQuestion, View v, final Activity context, final UserProfile userProfile) {
		// StandardControl and MultiControl polls skip the link button entirely.
		if("StandardControl".equals(pollQuestion.optString("type")) || "MultiControl".equals(pollQuestion.optString("type"))) {}
		else {
			ImageView linkButton = (ImageView)v.findViewById(R.id.link_button);
			
			// The link button is visible only when source_url is longer than 5 characters. Its
			// click handler is attached either way.
			if((pollQuestion.optString("source_url","").length() > 5)) {
				linkButton.setVisibility(View.VISIBLE);
			} else {
				linkButton.setVisibility(View.GONE);
			}
			
			linkButton.setClickable(true);
			linkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = pollQuestion.optString("source_url");
					if(url != null && !url.contains("http://") && !url.contains("https://")) {
						url = "http://" + url;
					}
	        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        		builder.setIcon(android.R.drawable.ic_dialog_alert)
	        			   .setTitle("Show of Hands")
	        			   .setMessage("Do you want to leave Show of Hands to view site: " + url)
	        			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        		           public void onClick(DialogInterface dialog, int which) {
	        		        	   // The URL is rebuilt here because the outer url variable is
	        		        	   // reassigned, so the inner listener cannot capture it.
	        		        	   String url = pollQuestion.optString("source_url");
	        		        	   if(url != null && !url.contains("http://") && !url.contains("https://")) {
	               					url = "http://" + url;
	               				}
	        		        	   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        		        	   // startActivity throws ActivityNotFoundException when no app
	        		        	   // can open the URL; that exception is caught and printed.
	        		        	   try { context.startActivity(i); } catch (Exception e) { e.printStackTrace(); }
	        		    	   }
	        		       })
	        		   .setNegativeButton("No", null)
	        		   .show();
				}
	        });
		}
    	
    	ImageView thumbUp = (ImageView)v.findViewById(R.id.rate_up_button);
    	
    	thumbUp.setClickable(true);
    	thumbUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ratePollUpAction(pollQuestion);
			}
        });
    	
    	// A positive myvote means the user has liked the poll, and the thumb is drawn as active.
    	if(pollQuestion.optInt("myvote") > 0) {
    		thumbUp.setImageResource(R.drawable.thumb_active);
    	} else {
    		thumbUp.setImageResource(R.drawable.thumb_inactive);
    	}

    	
    	// Net score, with negative totals shown as 0. For example, 3 upvotes and 5 downvotes show
    	// "0", and 7 and 2 show "5".
    	int count = pollQuestion.optInt("upvotes",0) - pollQuestion.optInt("downvotes", 0);
    	
    	TextView likeCount = ((TextView)v.findViewById(R.id.like_count_text));
    	likeCount.setText("" + (count >= 0 ? count : 0));

    	// Announcements and the two control types get no options or share listeners.
    	if ("Announcement".equals(pollQuestion.optString("type")) ||
				"StandardControl".equals(pollQuestion.optString("type")) ||
				"MultiControl".equals(pollQuestion.optString("type"))) {
		} else {
			ImageView options = (ImageView)v.findViewById(R.id.options_button);
			options.setClickable(true);
			options.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					optionAction(pollQuestion, userProfile);
				}
	        	
			});

			ImageView share = (ImageView)v.findViewById(R.id.share_button);
			share.setClickable(true);
			share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					shareAction(pollQuestion);
				}

			});
		}
	}

	/**
	 * Delegates sharing to SharingHelper with the stored activity. Any exception is printed, not
	 * passed up.
	 */
	public void shareAction(JSONObject pollQuestion) {

		try {
			new SharingHelper(mContext).shareAction(pollQuestion);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a question-actions menu whose entries depend on the poll's state and the user's role,
	 * then runs the chosen action. Close and Turn Off Commenting ask for confirmation first; the
	 * others start their task at once.
	 */
	public void optionAction(final JSONObject pollQuestion, UserProfile userProfile) {
		// Polls with a missing or zero id get no menu.
		if(pollQuestion.optInt("id", 0) == 0) {
			return;
		}
		
		String favoriteActionText = "Favorite";
		// The favorite entry is labelled Unfavorite when favorite_id is positive.
		if (pollQuestion.optInt("favorite_id") > 0) {
			favoriteActionText = "Unfavorite";
		}
		
		ArrayList<String> actions = new ArrayList<String>();
		// Close and Turn Off Commenting are offered only on open polls, and only to the submitter
		// or a moderator.
		if (pollQuestion.optInt("open", 0) == 1 && 
				(pollQuestion.optInt("submitter_id") == userProfile.profileId 
				|| userProfile.moderator == true)) {
			actions.add("Close");
			actions.add("Turn Off Commenting");
		}
		
		// If the user re-asked this poll, Stop Sharing is offered. Otherwise Share With Followers
		// appears only on open polls with a positive submitter_id.
		if (pollQuestion.optInt("reasker_id") == userProfile.profileId) {
			actions.add("Stop Sharing");
		} else if (pollQuestion.optInt("submitter_id") > 0 && pollQuestion.optInt("open") == 1){
			actions.add("Share With Followers");
		}
		
		if (pollQuestion.optInt("submitter_id") > 0) {
			actions.add("Mark as read");
		}
		
		// The favorite entry is always added, so the menu is never empty.
		actions.add(favoriteActionText);
		
		if (pollQuestion.optInt("submitter_id") > 0) {
			actions.add("Report as Inappropriate");
		}
			
		// For example, an open poll from submitter 42, seen by a different non-moderator who did
		// not re-ask it, gives: Share With Followers, Mark as read, Favorite, Report as
		// Inappropriate.
		items = actions.toArray(new CharSequence[actions.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Question Actions");

		// The handler matches on label text, so each string compared below must equal the one
		// added to the list above.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				if("Close".equals(items[item])) {
					AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
	            	confirm.setTitle("Close Question")
	                       .setMessage("Are you sure you want to close this question?")
	                       .setCancelable(true)
	            		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            			   public void onClick(DialogInterface dialog, int whichButton) {
	            				   // The confirmation alert appears right after the task starts,
	            				   // without waiting for the server's answer.
	            				   new ClosePollTask().execute(pollQuestion);
	            				   showAlert("Question Closed");
	        					} // End of onClick(DialogInterface dialog, int whichButton)
	            		   }) // End of alert
	                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	  public void onCancel(DialogInterface dialog) {
	                	  	// user cancelled the dialog
	                	  } // End of onCancel(DialogInterface dialog)
	                  }); // End of alert dialog builder
	            	
	            	AlertDialog confirmDialog = confirm.create();
	            	confirmDialog.show();
				}
				
				if("Turn Off Commenting".equals(items[item])) {
					AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
	            	confirm.setTitle("Turn Off Commenting")
	                       .setMessage("Are you sure you want to turn off commenting for this poll?")
	                       .setCancelable(true)
	            		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            			   public void onClick(DialogInterface dialog, int whichButton) {
	            				   new TurnOffPollCommentingTask().execute(pollQuestion);
	            				   showAlert("Commenting turned off");
	        					} // End of onClick(DialogInterface dialog, int whichButton)
	            		   }) // End of alert
	                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	  public void onCancel(DialogInterface dialog) {
	                	  	// user cancelled the dialog
	                	  } // End of onCancel(DialogInterface dialog)
	                  }); // End of alert dialog builder
	            	
	            	AlertDialog confirmDialog = confirm.create();
	            	confirmDialog.show();
					
				}
				
				if("Share With Followers".equals(items[item])) {
            		// The alert is shown at once; the task's outcome is never reported to the
            		// user.
            		new ReaskPollTask().execute(pollQuestion);
            		showAlert("Question Shared With Followers");
            	}
            	
            	
				if("Stop Sharing".equals(items[item])) {
            		new ClosePollTask().execute(pollQuestion);
            		showAlert("Question No Longer Shared");
            	}
            	
            	
				if("Mark as read".equals(items[item])) {
            		new IgnorePollTask().execute(pollQuestion);
            		showAlert("You will no longer see this question on your NEW list");
            	}
            	
            	// Which task runs depends on favorite_id at tap time; the label only decides
            	// whether this branch is entered.
            	if("Favorite".equals(items[item]) || "Unfavorite".equals(items[item])) {
            		if (pollQuestion.optInt("favorite_id") > 0) {
    					new UnfavoritePollTask().execute(pollQuestion);
    				} else {
    					new FavoritePollTask().execute(pollQuestion);
    				}
            		
            	}
            	
            	
				if("Report as Inappropriate".equals(items[item])) {
            		new FlagPollTask().execute(pollQuestion);
            		showAlert("The authorities have been notified!  Thanks for your help!");
            	}
            	
        	}
		}) // end of builder.setItems
		;

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
    /**
     * Shows a titled alert that cannot be cancelled by back or an outside tap; only its OK button
     * closes it.
     */
    public void showAlert(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(msg).setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
			   }); // End of alert
		
		AlertDialog ad = builder.create();
		ad.show();
    }
	
	/**
	 * Toggles the user's like on the JSON, sends it to the server, then refreshes the list. For
	 * example, upvotes 4 and myvote 0 become 5 and 1; a second tap brings them back to 4 and 0.
	 */
	public void ratePollUpAction(JSONObject pollQuestion) {
		try {
			if(pollQuestion.optInt("myvote") > 0) {
				pollQuestion.put("upvotes", pollQuestion.optInt("upvotes") - 1);
				pollQuestion.put("myvote", 0);
			} else {
				pollQuestion.put("myvote", 1);
				pollQuestion.put("upvotes", pollQuestion.optInt("upvotes") + 1);
			}
		} catch (Exception e) { e.printStackTrace(); }
		// The task reads myvote after the toggle, so the server receives 1 for a like and 0 for an
		// unlike. The put calls must therefore come before execute.
		new LikeQuestionTask().execute(pollQuestion);
		// Rebinding the row redraws the thumb image and count from the changed JSON.
		qa.notifyDataSetChanged();
		
	}
	
	/**
	 * Sends a vote off the main thread. Afterwards it closes the progress dialog, refreshes the
	 * list and may show the feedback dialog.
	 */
	public class SubmitVoteTask extends AsyncTask<JSONObject, Void, String> {
		
		@Override
    	protected String doInBackground(JSONObject... params) {
            
            // Sends the poll id and the answer index, 0 or 1, set by voteAction. The service's
            // result is not used.
            SohService.voteAction(params[0].optString("id"), params[0].optInt("answer_id") );
			
			return "";
    	}
    	
    	@Override
    	protected void onPostExecute(String response) {
    		
    		try {
    			Log.d("PollView", "response is " + response);
    			
    			try {
    				// Any exception from dismiss is ignored, for example when the dialog's window
    				// has already gone.
    				dialog.dismiss();
    			} catch (Exception e) {}
    			
    			// The rebind now sees the stored answer and inline flag "y", so setupInlineResult
    			// shows the bar and queues its animation.
    			qa.notifyDataSetChanged();
				SettingsHelper.showFeedbackDialog(mContext);
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.e("PollView", e.getMessage());
    		};
    	}
	}
	
	/**
	 * Records the vote on the poll JSON, starts SubmitVoteTask under a progress dialog and, on
	 * tablets, shows results in the adapter's fragment.
	 */
	public void voteAction(JSONObject pollQuestion, int answer, Activity context) {

		// An indeterminate progress dialog, kept in the field so SubmitVoteTask can dismiss it.
		this.dialog = ProgressDialog.show(context, "", "Submitting Vote...  Please wait...", true);
		this.mContext  = context;
		
		try {
			if(answer == 0) {
				// The answer's label text is stored, which is what setupView compares against to
				// highlight a button.
				pollQuestion.put("answer", pollQuestion.optString("left_answer"));
			}
			if(answer == 1) {
				pollQuestion.put("answer", pollQuestion.optString("right_answer"));
			}
			pollQuestion.put("answer_id", answer);
			// The "y" flag makes the next binding animate the result bar; setupInlineResult sets
			// it back to "n".
			pollQuestion.put("inline","y");
		} catch (Exception e) { e.printStackTrace(); }
		
		// The JSON is changed before execute because the task reads answer_id.
		new SubmitVoteTask().execute(pollQuestion);
		
		// On tablets the results pane of the adapter's fragment shows the poll.
		if(qa.fragment instanceof PollsTabletFragment) {
			((PollsTabletFragment)qa.fragment).showResults(pollQuestion);
		} else if(qa.fragment instanceof PublishedPollsTabletFragment) {
			((PublishedPollsTabletFragment)qa.fragment).showResults(pollQuestion);
		} 
	}
	
	/**
	 * Sends the poll id and the current myvote to UpvoteQuestionService; nothing is done with the
	 * result.
	 */
	private class LikeQuestionTask extends AsyncTask<JSONObject, Void, String> {
		@Override
    	protected String doInBackground(JSONObject... question) {
            new UpvoteQuestionService().run(question[0].optLong("id"), question[0].optInt("myvote"));
            return "";
    	}
    	
    	@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Sends the whole poll JSON to SohService.flagPoll off the main thread; the result is
	 * discarded.
	 */
	private class FlagPollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.flagPoll(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}

	/**
	 * Sends the poll to SohService.favoriteQuestion. Nothing here updates favorite_id locally.
	 */
	private class FavoritePollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.favoriteQuestion(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Sends the poll to SohService.unfavoriteQuestion; the result is discarded.
	 */
	private class UnfavoritePollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.unfavoriteQuestion(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Sends the poll to SohService.ignoreQuestion, used by the "Mark as read" entry.
	 */
	private class IgnorePollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.ignoreQuestion(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Sends the poll to SohService.reaskQuestion, used by "Share With Followers".
	 */
	private class ReaskPollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.reaskQuestion(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	private class TurnOffPollCommentingTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			// Only the poll id is sent. The returned text is logged, and onPostExecute ignores it.
			String result = new TurnOffPollCommentingService().run(params[0].optLong("id"));
			Log.d(TAG, "commenting result: " + result);
			return result;
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Sends the poll to SohService.closeQuestion. The result is discarded.
	 */
	private class ClosePollTask extends AsyncTask<JSONObject,Void,String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			SohService.closeQuestion(params[0]);
			return "";
		}
		
		@Override
    	protected void onPostExecute(String response) {}
	}
	
	/**
	 * Draws the inline two-colour bar of 50 boxes from the vote counts in "summary". The first
	 * binding after a vote queues an animation; later bindings paint the bar directly. It throws
	 * only what JSONObject.put or a missing view throws, and setupView catches that.
	 */
	void setupInlineResult(View v, JSONObject pollQuestion, int position, PollQuestionsAdapter qa) throws Exception {
		
		FrameLayout resultView = (FrameLayout)v.findViewById(R.id.inline_result_view);
		// Hidden first, so a row that leaves early below shows no bar from an earlier binding.
		resultView.setVisibility(View.GONE);
		
		
		
		String answer = pollQuestion.optString("answer", "");
		
		// Continues only when the user has an answer (not empty and not the text "null") or the
		// poll is closed.
		if((answer != null && answer.length() > 0) && !("null".equals(answer)) || (pollQuestion.optInt("open") == 0)) {
		} else {
			return;
		}
		
		// "summary" holds JSON text inside a string field, so it has to be parsed separately.
		String summary = pollQuestion.optString("summary", "");
		if(summary.length() <= 0 || "null".equals(summary)) {
			return;
		}
		
		JSONObject summaryJson;
		try {
			// Malformed text, or text that parses to something other than an object, makes the
			// method leave without a bar.
			summaryJson = (JSONObject) new JSONTokener(summary).nextValue();
		} catch (Exception e) { return; }
	    
	    String leftAnswer = pollQuestion.optString("left_answer");
	    String rightAnswer = pollQuestion.optString("right_answer");
	    
	    // Counts are keyed by the answer label text, and a missing key counts as 0. For example,
	    // {"Yes":30,"No":10} with left answer "Yes" gives 30 and 10.
	    int leftCount = summaryJson.optInt(leftAnswer, 0);
	    int rightCount = summaryJson.optInt(rightAnswer, 0);
	    
	    
	    int totalVotes = leftCount + rightCount;
	    // With no votes at all nothing is shown, which also keeps the divisions below from
	    // dividing by zero.
	    if(totalVotes < 1) {
	    	return;
	    }
	    
	    resultView.setVisibility(View.VISIBLE);
	    

	    // Integer percentages. For example, 3 left and 1 right give leftPct 75, leftPctHalf 37 and
	    // rightPct 13.
	    int leftPct = (leftCount * 100 / totalVotes);
	    int leftPctHalf = leftPct / 2;
	    // the bar has 50 boxes; the right side gets whatever the left does not fill
	    int rightPct = 50 - leftPctHalf;
	    
	    

    	TextView inlineLeftPercentLabel = (TextView)v.findViewById(R.id.inlineLeftPercentLabel);
    	// The right label is 100 minus the left, so the two labels always add up to 100. For
    	// example, 1 of 3 votes shows 33% and 67%.
    	inlineLeftPercentLabel.setText("" + leftPct + "%");
    	TextView inlineRightPercentLabel = (TextView)v.findViewById(R.id.inlineRightPercentLabel);
    	inlineRightPercentLabel.setText("" + (100 - leftPct) + "%");
    	
    	
    	
    	// The first pass paints all 50 boxes grey. The layout must define inlineResultBox1 through
    	// inlineResultBox50; a missing one throws, and setupView catches it.
    	for(int i=1;i<=50;i++) {
    		View targetView = null;
    		switch(i) {
	    		case 1:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox1);
	    			break;
	    		case 2:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox2);
	    			break;
	    		case 3:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox3);
	    			break;
	    		case 4:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox4);
	    			break;
	    		case 5:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox5);
	    			break;
	    		case 6:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox6);
	    			break;
	    		case 7:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox7);
	    			break;
	    		case 8:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox8);
	    			break;
	    		case 9:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox9);
	    			break;
	    		case 10:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox10);
	    			break;
	    		case 11:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox11);
	    			break;
	    		case 12:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox12);
	    			break;
	    		case 13:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox13);
	    			break;
	    		case 14:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox14);
	    			break;
	    		case 15:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox15);
	    			break;
	    		case 16:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox16);
	    			break;
	    		case 17:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox17);
	    			break;
	    		case 18:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox18);
	    			break;
	    		case 19:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox19);
	    			break;
	    		case 20:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox20);
	    			break;
	    		case 21:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox21);
	    			break;
	    		case 22:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox22);
	    			break;
	    		case 23:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox23);
	    			break;
	    		case 24:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox24);
	    			break;
	    		case 25:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox25);
	    			break;
	    		case 26:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox26);
	    			break;
	    		case 27:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox27);
	    			break;
	    		case 28:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox28);
	    			break;
	    		case 29:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox29);
	    			break;
	    		case 30:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox30);
	    			break;
	    		case 31:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox31);
	    			break;
	    		case 32:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox32);
	    			break;
	    		case 33:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox33);
	    			break;
	    		case 34:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox34);
	    			break;
	    		case 35:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox35);
	    			break;
	    		case 36:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox36);
	    			break;
	    		case 37:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox37);
	    			break;
	    		case 38:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox38);
	    			break;
	    		case 39:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox39);
	    			break;
	    		case 40:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox40);
	    			break;
	    		case 41:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox41);
	    			break;
	    		case 42:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox42);
	    			break;
	    		case 43:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox43);
	    			break;
	    		case 44:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox44);
	    			break;
	    		case 45:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox45);
	    			break;
	    		case 46:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox46);
	    			break;
	    		case 47:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox47);
	    			break;
	    		case 48:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox48);
	    			break;
	    		case 49:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox49);
	    			break;
	    		case 50:
	    			targetView = (View)v.findViewById(R.id.inlineResultBox50);
	    			break;
    		}
    		
    		targetView.setBackgroundColor(Color.parseColor("#a5a5a5"));
    	}
	    
	    // For a fresh vote, an InlineResultAnimation built from the two box counts is stored under
	    // this row's position in the adapter's map, leaving the bar grey for it to fill. The flag
	    // is set to "n" so later bindings draw the bar directly.
	    if("y".equals(pollQuestion.optString("inline", ""))) { 
			InlineResultAnimation animation = new InlineResultAnimation(v, leftPctHalf, rightPct);
			qa.inlineAnimators.put(position, animation);
			pollQuestion.put("inline", "n");
		} else {
			// Static drawing: the same 50 boxes are looked up again and coloured by side.
			for(int i=1;i<=50;i++) {
	    		View targetView = null;
	    		switch(i) {
		    		case 1:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox1);
		    			break;
		    		case 2:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox2);
		    			break;
		    		case 3:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox3);
		    			break;
		    		case 4:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox4);
		    			break;
		    		case 5:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox5);
		    			break;
		    		case 6:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox6);
		    			break;
		    		case 7:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox7);
		    			break;
		    		case 8:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox8);
		    			break;
		    		case 9:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox9);
		    			break;
		    		case 10:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox10);
		    			break;
		    		case 11:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox11);
		    			break;
		    		case 12:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox12);
		    			break;
		    		case 13:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox13);
		    			break;
		    		case 14:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox14);
		    			break;
		    		case 15:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox15);
		    			break;
		    		case 16:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox16);
		    			break;
		    		case 17:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox17);
		    			break;
		    		case 18:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox18);
		    			break;
		    		case 19:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox19);
		    			break;
		    		case 20:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox20);
		    			break;
		    		case 21:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox21);
		    			break;
		    		case 22:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox22);
		    			break;
		    		case 23:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox23);
		    			break;
		    		case 24:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox24);
		    			break;
		    		case 25:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox25);
		    			break;
		    		case 26:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox26);
		    			break;
		    		case 27:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox27);
		    			break;
		    		case 28:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox28);
		    			break;
		    		case 29:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox29);
		    			break;
		    		case 30:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox30);
		    			break;
		    		case 31:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox31);
		    			break;
		    		case 32:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox32);
		    			break;
		    		case 33:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox33);
		    			break;
		    		case 34:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox34);
		    			break;
		    		case 35:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox35);
		    			break;
		    		case 36:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox36);
		    			break;
		    		case 37:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox37);
		    			break;
		    		case 38:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox38);
		    			break;
		    		case 39:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox39);
		    			break;
		    		case 40:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox40);
		    			break;
		    		case 41:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox41);
		    			break;
		    		case 42:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox42);
		    			break;
		    		case 43:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox43);
		    			break;
		    		case 44:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox44);
		    			break;
		    		case 45:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox45);
		    			break;
		    		case 46:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox46);
		    			break;
		    		case 47:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox47);
		    			break;
		    		case 48:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox48);
		    			break;
		    		case 49:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox49);
		    			break;
		    		case 50:
		    			targetView = (View)v.findViewById(R.id.inlineResultBox50);
		    			break;
	    		}
	    		
	    		// Boxes 1 through leftPctHalf are blue and the rest red. For example, leftPctHalf
	    		// 37 gives 37 blue boxes and 13 red ones.
	    		if(i <= leftPctHalf) {
	    			targetView.setBackgroundColor(Color.parseColor("#3266b4"));
	    		} else {
	    			targetView.setBackgroundColor(Color.parseColor("#ec322a"));
	    		}	
			}
		}
	}
	
	/**
	 * Loads the poll's image into the activity-level expanded image view, then shows it with its
	 * overlay once it is ready. The type prefix picks which JSON keys hold the URLs.
	 */
	void photoZoomAction(final JSONObject pollQuestion, ImageView imageView, String type, Activity mContext) {
		// Polls with a missing or zero id are not zoomed.
		if(pollQuestion.optInt("id", 0) == 0) {
			return;
		}

		// The expanded view belongs to the activity's layout, not the row, so every row shares it.
		final ImageView expandedImage = (ImageView) mContext.findViewById(R.id.expandedimagebutton);
		
		// check if asking for photo or an answer
		
        Log.d("PollPhotoView", "trying to load " + pollQuestion.optString(type + "_large_image_url", ""));
        String imageUrl;
        // Poll images use "large_image_url" and "image_url", and other types use the type-prefixed
        // keys. When there is no large URL, the regular image URL is loaded instead.
        if("poll".equals(type)) {
            imageUrl = pollQuestion.optString("large_image_url", "");
        } else {
            imageUrl = pollQuestion.optString(type + "_large_image_url", "");
        }
		
        // With no large URL, the regular image key for the same type is loaded instead.
        if(imageUrl.length() < 1) {
        	Glide.with(mContext).load(pollQuestion.optString("poll".equals(type) ? "image_url" : type + "_image_url")).listener(new RequestListener<Drawable>() {
                // A failed load is only logged, and the overlay stays hidden.
                @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                	Log.d("PhotoPollView", "error loading image.");
					return false;
                }
                // Returning false lets Glide still set the drawable into expandedImage; the
                // overlay appears once the image is ready.
                @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                	doUpdateToLarge(expandedImage, mContext);
					return false;
                }
            }).into(expandedImage);

        } else {
        	Glide.with(mContext).load(imageUrl).listener(new RequestListener<Drawable>() {
                @Override public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.d("PhotoPollView", "error loading image.");
					return false;
                }
                @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    doUpdateToLarge(expandedImage, mContext);
					return false;
                }
            }).into(expandedImage);
        }
		
	}

	/**
	 * Shows the shared overlay and expanded image. A tap on the image hides both again until the
	 * next zoom.
	 */
	private void doUpdateToLarge(ImageView expandedImage, Activity mContext) {
		final View expandedOverlay = (View) mContext.findViewById(R.id.expanded_overlay);
		expandedOverlay.setVisibility(View.VISIBLE);
		expandedImage.setVisibility(View.VISIBLE);
		expandedImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				expandedOverlay.setVisibility(View.INVISIBLE);
				expandedImage.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Fetches metadata for source_url in the background and, if a usable description comes back,
	 * shows a preview card that opens the link. The card then replaces the poll image.
	 */
	public void setupPreview(final JSONObject pollQuestion, View v, final Activity context) {
		final LinearLayout previewLayout = (LinearLayout)v.findViewById(R.id.preview_layout);
		ImageView pollImage = (ImageView)v.findViewById(R.id.poll_image);
		
		
		
		// The preview starts hidden and appears only when metadata arrives, so an earlier preview
		// on this view is not shown for this poll.
		previewLayout.setVisibility(View.GONE);
		Log.d(TAG, "Setting Up link Preview " + pollQuestion.optString("source_url"));
		if(pollQuestion.optString("source_url").length() > 5) {
			RichPreview preview = new RichPreview(new ResponseListener() {
	            @Override public void onData(MetaData metaData) {
	                	Log.d(TAG, "Retrieved Rich Link ["  +
	                			metaData.getDescription() + "] [" +
	                			metaData.getSitename() + "] [" +
	                			metaData.getTitle() + "]");
	                	
	                	// Metadata with a missing description, or one of 4 or fewer characters,
	                	// leaves the preview hidden.
	                	if(metaData.getDescription() == null || metaData.getDescription().length() <= 4) {
	                	        return;
	                	}
	                	
	                	try {
		                	ImageView previewImage = (ImageView)previewLayout.findViewById(R.id.preview_image);
		                	Glide.with(context).load(metaData.getImageurl()).into(previewImage);
		                	TextView previewDescription = (TextView)previewLayout.findViewById(R.id.preview_description);
		                	previewDescription.setText(metaData.getTitle());
		                	TextView previewUrl = (TextView)previewLayout.findViewById(R.id.preview_url);
		                	
		                	try {
		                		// The host name comes from source_url. The URL constructor throws
		                		// for text without a protocol, and the site name from the metadata
		                		// is shown instead.
		                		URL urlObj = new URL(pollQuestion.optString("source_url"));
		                		previewUrl.setText(urlObj.getHost());
		                	} catch (Exception e) {
		                		e.printStackTrace();
		                		previewUrl.setText(metaData.getSitename());
		                	}
		                	
		                    previewLayout.setClickable(true);
		                    previewLayout.setOnClickListener(new View.OnClickListener() {
			    				public void onClick(View v) {
			    					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pollQuestion.optString("source_url")));
			    					try { context.startActivity(i); } catch (Exception e) { e.printStackTrace(); }
			    				}
			                });
	                } catch (Exception e) {
	                	Log.e(TAG, "Error generating rich preview", e);
	                }
	                	
	                	// This runs even if the inner block failed. Showing the card always hides
	                	// the poll image.
	                	previewLayout.setVisibility(View.VISIBLE);
	                	pollImage.setVisibility(View.GONE);
	                }
	
	            // Errors are ignored, so the preview simply stays hidden.
	            @Override public void onError(Exception e) {
	            }
	        });
			
			try {
				// URLUtil.isValidUrl checks for a known scheme prefix, so a source_url without one
				// gets no preview, although the link button still appears for it.
				if(URLUtil.isValidUrl(pollQuestion.optString("source_url"))) {
					preview.getPreview(pollQuestion.optString("source_url"));
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	}
}
