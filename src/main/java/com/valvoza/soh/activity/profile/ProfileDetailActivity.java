/*
 * Shows another user's public profile. onCreate reads the screen name from the launching intent,
 * loads the locally stored profile into up, and starts a background fetch whose result goes to
 * updateUI on the main thread. updateUI fills the header and the follow button. When the profile's
 * stats are visible, it also fills the stats panel, wires the message, website, published-polls
 * and ignore actions, and starts a second fetch whose result updateAgreement shows. The follow,
 * unfollow, ignore and unignore actions change the screen at once and send their request in the
 * background without waiting for a reply.
 */
package com.valvoza.soh.activity.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.messages.SendMessageActivity;
import com.valvoza.soh.activity.polls.PublishedPollsActivity;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.helper.ProfileHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

/**
 * up is static and shared by every instance. screenName is each screen's own, so its click
 * handlers act on the profile it shows even after another profile was opened.
 */
public class ProfileDetailActivity extends AppCompatActivity {

    /**
     * The viewed user's name from the "screen_name" extra; it is the title and the argument of
     * every request except ignore and unignore.
     */
    public String screenName;
    /**
     * Compared with screenName to tell whether the viewed profile is the user's own.
     */
    public static UserProfile up;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // If the layout cannot be set, onCreate returns before reading extras or starting any
        // fetch.
        try {
            setContentView(R.layout.activity_public_profile);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The launching intent must carry extras, or getExtras() yields null here.
        screenName = getIntent().getExtras().getString("screen_name");
        SohDataProvider dbProvider = new SohDataProvider(this.getBaseContext());
        // Reassigned on every onCreate, replacing whatever another instance had stored.
        up = dbProvider.getUserProfile();
        dbProvider.close();
        ((TextView) this.findViewById(R.id.page_title)).setText(screenName);
        ImageView rightImage = (ImageView) findViewById(R.id.right_button);
        // Kept hidden until updateUI confirms the viewed profile is not the user's own.
        rightImage.setVisibility(View.INVISIBLE);
        // The fetch runs off the main thread; its onPostExecute calls updateUI with the result,
        // which may be null.
        new GetProfileTask().execute(screenName);
    }

    public void updateUI(final JSONObject profile) {
        if (profile != null) {
            ImageView lgAvatar = (ImageView) findViewById(R.id.large_avatar_image);
            // optString returns "" for a missing key, so the image is only requested for URLs of
            // three or more characters; otherwise the layout's default image stays. The catch only
            // covers exceptions thrown synchronously by the Glide call.
            if (profile.optString("avatar_large_url").length() > 2) {
                try {
                    Glide.with(this).load(profile.optString("avatar_large_url")).into(lgAvatar);
                } catch (Exception e) {
                    e.printStackTrace();
                    lgAvatar.setImageResource(R.drawable.photoplaceholder);
                }
            }

            ((TextView) this.findViewById(R.id.profile_location)).setText(profile.optString("location", ""));

            LinearLayout privateArea = (LinearLayout) findViewById(R.id.private_profile_area);
            LinearLayout publicArea = (LinearLayout) findViewById(R.id.public_profile_area);
            ImageView rightImage = (ImageView) findViewById(R.id.right_button);

            // If up.screenName is null the button stays invisible, though it still gets a listener
            // below.
            if (up.screenName != null && rightImage != null && up.screenName.equals(screenName) == false)
                rightImage.setVisibility(View.VISIBLE);

            // optInt yields 0 for a missing key, so any value other than 1 shows the follow
            // button.
            if (profile.optInt("being_followed") == 1) {
                rightImage.setImageResource(R.drawable.en_unfollow_button);
                rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When checkGuestStatus returns true the tap does nothing more.
                        if(ProfileHelper.checkGuestStatus(ProfileDetailActivity.this))
                            return;
                        unfollowAction();
                    }
                });
            } else {
                rightImage.setImageResource(R.drawable.en_follow_button);
                rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ProfileHelper.checkGuestStatus(ProfileDetailActivity.this))
                            return;
                        followAction();
                    }
                });
            }

            // A missing or 0 stats_visible hides the public area. Messaging, website, ignore and
            // agreement are then never wired or fetched.
            if (profile.optInt("stats_visible") == 0) {
                publicArea.setVisibility(View.GONE);
            } else {
                privateArea.setVisibility(View.GONE);
                TextView lblPollsRatedValue = (TextView) findViewById(R.id.polls_rated_value);
                // Integer division truncates: 7 up and 2 down give 700 / 9 = 77, shown as "77%". A
                // total below 1 shows "0%" and avoids dividing by zero.
                int myPollVoteTOT = profile.optInt("my_poll_upvotes") + profile.optInt("my_poll_downvotes");
                if (myPollVoteTOT < 1)
                    lblPollsRatedValue.setText("0%");
                else
                    lblPollsRatedValue.setText(((profile.optInt("my_poll_upvotes") * 100) / myPollVoteTOT) + "%");

                TextView lblRatesPollsValue = (TextView) findViewById(R.id.rates_polls_value);
                // Same truncating share as above, over the total poll up- and down-votes.
                int totPollVoteTOT = profile.optInt("total_poll_upvotes") + profile.optInt("total_poll_downvotes");
                if (totPollVoteTOT < 1)
                    lblRatesPollsValue.setText("0%");
                else
                    lblRatesPollsValue.setText(((profile.optInt("total_poll_upvotes") * 100) / totPollVoteTOT) + "%");

                TextView lblVotesBlueValue = (TextView) findViewById(R.id.votes_blue_value);
                // Share of left votes, e.g. 3 left and 1 right give 75%; votesTOT is reused for
                // the vote count label further down.
                int votesTOT = profile.optInt("left_votes") + profile.optInt("right_votes");
                if (votesTOT < 1)
                    lblVotesBlueValue.setText("0%");
                else
                    lblVotesBlueValue.setText(((profile.optInt("left_votes") * 100) / votesTOT) + "%");

                TextView lblPublishedPolls = (TextView) findViewById(R.id.published_polls_label);
                lblPublishedPolls.setText(profile.optInt("published_polls") + " PUBLISHED POLLS");
                FrameLayout publishedPollsArea = (FrameLayout) this.findViewById(R.id.published_polls_area);
                publishedPollsArea.setClickable(true);
                publishedPollsArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On tablets the tap is ignored.
                        if (!ShowOfHands.isTablet()) {
                            Intent i = new Intent(ProfileDetailActivity.this, PublishedPollsActivity.class);
                            i.putExtra("screen_name", screenName);
                            startActivity(i);
                        }
                    }
                });

                FrameLayout sendMessageArea = (FrameLayout) this.findViewById(R.id.send_message_area);
                sendMessageArea.setClickable(true);
                sendMessageArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(ProfileHelper.checkGuestStatus(ProfileDetailActivity.this))
                            return;
                        Intent i = new Intent(ProfileDetailActivity.this, SendMessageActivity.class);
                        i.putExtra("screen_name", screenName);
                        // Passes the small avatar_url, not the avatar_large_url shown on this
                        // screen.
                        i.putExtra("avatar", profile.optString("avatar_url"));
                        startActivity(i);
                    }
                });

                FrameLayout websiteArea = (FrameLayout) this.findViewById(R.id.website_area);
                // With a "" default optString cannot return null, so the length test decides: only
                // values longer than five characters make the area clickable, and shorter ones
                // hide it.
                if (profile.optString("about_url", "") != null && profile.optString("about_url", "").length() > 5) {
                    websiteArea.setClickable(true);
                    websiteArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = profile.optString("about_url", "");
                            if (url != null && url.contains("http://") == false && url.contains("https://") == false)
                                url = "http://" + url;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                    });
                } else {
                    websiteArea.setVisibility(View.GONE);
                }

                FrameLayout ignoreArea = (FrameLayout) this.findViewById(R.id.ignore_area);
                TextView lblIgnore = (TextView) this.findViewById(R.id.ignore_label);
                // Sets the label from the fetched state; the click handler below flips it.
                if (profile.optInt("being_ignored") == 1)
                    lblIgnore.setText("UNIGNORE USER");
                else
                    lblIgnore.setText("IGNORE USER");
                ignoreArea.setClickable(true);
                ignoreArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView ignoreLabel = (TextView) ProfileDetailActivity.this.findViewById(R.id.ignore_label);
                        // State is read from, and written back to, the same profile object, so
                        // successive taps alternate between ignore and unignore. The label changes
                        // before the request is sent.
                        if (profile.optInt("being_ignored") == 1) {
                            ignoreLabel.setText("IGNORE USER");
                            try {
                                profile.put("being_ignored", 0);
                                new UnignoreUserTask().execute(profile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ignoreLabel.setText("UNIGNORE USER");
                            try {
                                profile.put("being_ignored", 1);
                                new IgnoreUserTask().execute(profile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                TextView lblProfileType = (TextView) this.findViewById(R.id.profile_type_label);

                // Later checks overwrite earlier ones, so special_title beats pro, which beats
                // power, which beats enterprise. For example, pro 1 and power 1 show "Pro user".
                // If none match, the layout's text stays.
                if (profile.optInt("enterprise") == 1)
                    lblProfileType.setText("Enterprise user");
                if (profile.optInt("power") == 1)
                    lblProfileType.setText("Power user");
                if (profile.optInt("pro") == 1)
                    lblProfileType.setText("Pro user");
                if (profile.optString("special_title", "").length() > 0)
                    lblProfileType.setText(profile.optString("special_title", ""));

                TextView lblFollowers = (TextView) this.findViewById(R.id.followers_count_label);
                lblFollowers.setText(profile.optInt("followers_count") + " Followers");
                TextView lblFollowing = (TextView) this.findViewById(R.id.following_count_label);
                lblFollowing.setText("Following " + profile.optInt("following_count"));

                // The value must be an ISO date-time without milliseconds for parseDateTime to
                // accept it; a missing "created" falls back to the default.
                String dateCreated = profile.optString("created", "2012-09-09T11:00:00Z");
                Date joinDate = ISODateTimeFormat.dateTimeNoMillis().parseDateTime(dateCreated).toDate();
                // Day, abbreviated month name in the default locale, and four-digit year.
                Format formatter = new SimpleDateFormat("dd-MMM-yyyy");
                TextView lblJoined = (TextView) this.findViewById(R.id.joined_label);
                lblJoined.setText("Joined " + formatter.format(joinDate));

                TextView lblVoteCount = (TextView) this.findViewById(R.id.vote_count_label);
                // votesTOT is left plus right votes from above.
                lblVoteCount.setText(votesTOT + " votes");

                TextView lblCommentCount = (TextView) this.findViewById(R.id.comment_count_label);
                lblCommentCount.setText(profile.optInt("comment_count") + " comments");

                // Fetched only on this branch, so agrees_value is only filled when stats are
                // visible.
                new GetAgreementTask().execute(screenName);
            }
        } else {
            // Reached when loadPublicProfile returned null.
            ShowOfHands.showGenericAlert("Unable to retrieve profile information.", this);
        }
    }

    /**
     * Sends the request and shows the follow button at once. The new listener calls followAction,
     * which repeats the guest check, so the button toggles on each tap. A failed request does not
     * restore the previous state.
     */
    public void unfollowAction() {
        if(ProfileHelper.checkGuestStatus(ProfileDetailActivity.this))
            return;

        new UnfollowUserTask().execute(screenName);

        ImageView iv = (ImageView) findViewById(R.id.right_button);
        iv.setImageResource(R.drawable.en_follow_button);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followAction();
            }
        });
    }

    /**
     * Mirror of unfollowAction: sends the request, shows the unfollow button, and installs a
     * listener that calls unfollowAction.
     */
    public void followAction() {
        if(ProfileHelper.checkGuestStatus(ProfileDetailActivity.this))
            return;

        new FollowUserTask().execute(screenName);

        ImageView iv = (ImageView) findViewById(R.id.right_button);
        iv.setImageResource(R.drawable.en_unfollow_button);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfollowAction();
            }
        });
    }

    /**
     * The (int) cast truncates, e.g. 66.7 shows "66%". The user's own profile always shows "100%"
     * whatever value was fetched.
     */
    public void updateAgreement(double agreement) {
        TextView lblAgrees = (TextView) findViewById(R.id.agrees_value);
        // up.screenName is null while no profile is stored, so the comparison starts from screenName.
        if (screenName.equals(up.screenName))
            lblAgrees.setText("100%");
        else
            lblAgrees.setText((int) agreement + "%");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        NotificationHelper.checkPendingNotifications(this);
    }

    /**
     * Takes the screen name as params[0] and hands the fetched JSON, or null, to updateUI on the
     * main thread.
     */
    private class GetProfileTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject profile) {
            updateUI(profile);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return SohService.loadPublicProfile(params[0]);
        }
    }

    private class GetAgreementTask extends AsyncTask<String, Integer, Double> {
        @Override
        protected void onPostExecute(Double agreement) {
            // Unboxes the fetched value and updates the label on the main thread.
            updateAgreement(agreement.doubleValue());
        }

        @Override
        protected Double doInBackground(String... params) {
            return SohService.loadAgreement(params[0]);
        }
    }

    /**
     * Fire-and-forget: onPostExecute is empty, so the button already shown is never changed by the
     * outcome.
     */
    private class FollowUserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            SohService.followUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    private class UnfollowUserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            SohService.unfollowUser(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Reads screen_name from the fetched profile JSON rather than from the screenName field.
     */
    private class IgnoreUserTask extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... params) {
            SohService.ignoreUser(params[0].optString("screen_name"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Like IgnoreUserTask, it takes the name from the profile JSON and ignores the outcome.
     */
    private class UnignoreUserTask extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... params) {
            SohService.unignoreUser(params[0].optString("screen_name"));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
