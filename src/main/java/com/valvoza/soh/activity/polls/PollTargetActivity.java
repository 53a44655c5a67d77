/*
 * Lets the author choose who a drafted poll reaches before previewing it. The draft and the
 * audience counts arrive as JSON strings in the "possiblePollQuestion" and "targetdata" extras and
 * are parsed into static fields that all listeners share. Every option control writes a single
 * "census" value into the draft and then calls updateTargeting. That method redraws the
 * followers/targeted segment, resets each option image, lights the chosen one and shows the
 * matching count from targetData. Since census holds one value, picking a device, party, gender or
 * parents option replaces any earlier choice. The preview button passes the current draft to
 * PollSubmitActivity.
 */
package com.valvoza.soh.activity.polls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class PollTargetActivity extends Activity {
    /**
     * Static, so it is shared by every instance and by the listeners; onCreate recomputes it from
     * the incoming census.
     */
    static boolean targeted = false;

    /**
     * Static fields replaced on each onCreate; the listeners read them when an event fires, not
     * when they are registered.
     */
    static JSONObject pollQuestion;
    static JSONObject targetData;
    /**
     * Profile loaded once in onCreate; its power, pro and enterprise flags decide whether the
     * targeted segment can be switched on.
     */
    static UserProfile up;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.submit_poll_question_target);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);

        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        TextView pageTitle = (TextView) this.findViewById(R.id.page_title);
        pageTitle.setText("AUDIENCE");

        ImageView previewbutton = (ImageView) findViewById(R.id.right_button);
        previewbutton.setClickable(true);
        previewbutton.setImageResource(R.drawable.en_preview_button);

        // Registered before the draft is parsed below, which works because pollQuestion is read
        // only when the button is tapped.
        previewbutton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PollSubmitActivity.class);
                // Sends the draft with whatever census is current, so the preview either names
                // that audience or hides the target area for "None".
                intent.putExtra("possiblePollQuestion", PollTargetActivity.pollQuestion.toString());
                startActivity(intent);
            }
        });

        // Both must be parsed before updateTargeting runs below, since it reads the census and the
        // counts; missing extras throw here.
        pollQuestion = JsonDataHelper.fromString(getIntent().getExtras().getString("possiblePollQuestion"));
        targetData = JsonDataHelper.fromString(getIntent().getExtras().getString("targetdata"));

        ImageView followersSegment = (ImageView) findViewById(R.id.follower_segment);
        followersSegment.setClickable(true);

        followersSegment.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Going back to followers also resets census to "None", so an earlier targeted
                // choice is dropped, not just hidden.
                targeted = false;
                try {
                    pollQuestion.put("census", "None");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        ImageView targetSegment = (ImageView) findViewById(R.id.targeted_segment);
        targetSegment.setClickable(false);

        targetSegment.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Any one of the three flags is enough; otherwise an alert is shown and nothing
                // changes. Turning the segment on does not touch census, so the count stays on
                // followers until an option is picked.
                if (up.power || up.pro || up.enterprise) {
                    targeted = true;
                    updateTargeting();
                } else {
                    ShowOfHands.showGenericAlert("You'll need to upgrade to a paid plan before being able to target questions", PollTargetActivity.this);
                }
            }
        });

        // The "None" default treats a draft with no census as untargeted; a draft arriving with
        // census "Male" opens with the targeted segment on and the men option lit.
        if ("None".equals(pollQuestion.optString("census", "None"))) {
            targeted = false;
        } else {
            targeted = true;
        }
        // The first draw happens before the option listeners are attached below, so setting the
        // parents box here notifies no listener.
        updateTargeting();

        // Looked up here only to attach listeners; updateTargeting fetches the same views again by
        // id.
        ImageView device_all = (ImageView) findViewById(R.id.segment_device_all);
        ImageView device_ios = (ImageView) findViewById(R.id.segment_device_ios);
        ImageView device_android = (ImageView) findViewById(R.id.segment_device_android);
        ImageView party_all = (ImageView) findViewById(R.id.segment_party_all);
        ImageView party_dem = (ImageView) findViewById(R.id.segment_party_dem);
        ImageView party_indep = (ImageView) findViewById(R.id.segment_party_indep);
        ImageView party_rep = (ImageView) findViewById(R.id.segment_party_rep);
        ImageView gender_both = (ImageView) findViewById(R.id.segment_gender_both);
        ImageView gender_men = (ImageView) findViewById(R.id.segment_gender_men);
        ImageView gender_women = (ImageView) findViewById(R.id.segment_gender_women);
        CheckBox parents_only = (CheckBox) findViewById(R.id.parents_only);

        // The "all" and "both" options write "None" like the followers segment but leave targeted
        // true, so the options stay visible while the count shows followers.
        device_all.setClickable(true);
        device_all.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "None");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        device_ios.setClickable(true);
        device_ios.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "iOS");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        device_android.setClickable(true);
        device_android.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Android");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        party_all.setClickable(true);
        party_all.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "None");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        party_dem.setClickable(true);
        party_dem.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Democrat");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        party_indep.setClickable(true);
        party_indep.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Independent");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        party_rep.setClickable(true);
        party_rep.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Republican");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        gender_both.setClickable(true);
        gender_both.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "None");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        gender_men.setClickable(true);
        gender_men.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Male");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        gender_women.setClickable(true);
        gender_women.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                try {
                    pollQuestion.put("census", "Female");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateTargeting();
            }
        });

        parents_only.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking replaces any device, party or gender choice with "Parents".
                if (isChecked == true) {
                    try {
                        pollQuestion.put("census", "Parents");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateTargeting();
                } else {
                    if ("Parents".equals(pollQuestion.optString("census", "None"))) {
                        try {
                            pollQuestion.put("census", "None");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateTargeting();
                    }
                }
            }
        });
    }

    /**
     * Derives every control from targeted and census alone, so any listener can call it after
     * changing either; each image is first reset to its default, then the one matching the census
     * is lit and its count shown.
     */
    public void updateTargeting() {
        Log.d("PollTargetActivity", "updating targeting with value of " + pollQuestion.optString("census", "None"));

        ImageView followersSegment = (ImageView) findViewById(R.id.follower_segment);
        ImageView targetSegment = (ImageView) findViewById(R.id.targeted_segment);
        LinearLayout targetOptions = (LinearLayout) findViewById(R.id.target_options);
        TextView audienceSize = (TextView) findViewById(R.id.audience_size);

        // The options panel is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout while hidden.
        if (targeted) {

            // Update segment control
            followersSegment.setImageResource(R.drawable.segment_followers_off);
            targetSegment.setImageResource(R.drawable.segment_targeted_on);

            // Show Targeting Options
            targetOptions.setVisibility(LinearLayout.VISIBLE);

        } else {

            // Update segment control
            followersSegment.setImageResource(R.drawable.segment_followers_on);
            targetSegment.setImageResource(R.drawable.segment_targeted_off);

            // Hide Targeting Options
            targetOptions.setVisibility(LinearLayout.INVISIBLE);
        }

        ImageView device_all = (ImageView) findViewById(R.id.segment_device_all);
        ImageView device_ios = (ImageView) findViewById(R.id.segment_device_ios);
        ImageView device_android = (ImageView) findViewById(R.id.segment_device_android);
        ImageView party_all = (ImageView) findViewById(R.id.segment_party_all);
        ImageView party_dem = (ImageView) findViewById(R.id.segment_party_dem);
        ImageView party_indep = (ImageView) findViewById(R.id.segment_party_indep);
        ImageView party_rep = (ImageView) findViewById(R.id.segment_party_rep);
        ImageView gender_both = (ImageView) findViewById(R.id.segment_gender_both);
        ImageView gender_men = (ImageView) findViewById(R.id.segment_gender_men);
        ImageView gender_women = (ImageView) findViewById(R.id.segment_gender_women);
        CheckBox parents_only = (CheckBox) findViewById(R.id.parents_only);

        // Defaults: the "all"/"both" images on and every specific option off; the census branches
        // below overwrite only one group.
        device_all.setImageResource(R.drawable.device_all_on);
        device_ios.setImageResource(R.drawable.device_ios_off);
        device_android.setImageResource(R.drawable.device_android_off);
        party_all.setImageResource(R.drawable.party_all_on);
        party_dem.setImageResource(R.drawable.party_dem_off);
        party_indep.setImageResource(R.drawable.party_ind_off);
        party_rep.setImageResource(R.drawable.party_rep_off);
        gender_both.setImageResource(R.drawable.gender_both_on);
        gender_men.setImageResource(R.drawable.gender_men_off);
        gender_women.setImageResource(R.drawable.gender_women_off);
        // Unticked only for another census, so the parents_only listener this fires never resets
        // a "Parents" census before it is read below.
        if (!"Parents".equals(pollQuestion.optString("census", "None")))
            parents_only.setChecked(false);

        // Only one branch can match because census holds a single value; an unrecognised census
        // lights nothing and leaves the previous count text in place.
        if (!("None".equals(pollQuestion.optString("census", "None")))) {
            if ("Female".equals(pollQuestion.optString("census", "None"))) {
                gender_both.setImageResource(R.drawable.gender_both_off);
                gender_women.setImageResource(R.drawable.gender_women_on);

                // A missing key shows "0", and a numeric value is turned to text, so targetData
                // {"female":1200} shows "1200".
                audienceSize.setText(targetData.optString("female", "0"));
            }

            if ("Male".equals(pollQuestion.optString("census", "None"))) {
                gender_both.setImageResource(R.drawable.gender_both_off);
                gender_men.setImageResource(R.drawable.gender_men_on);

                audienceSize.setText(targetData.optString("male", "0"));
            }

            if ("Democrat".equals(pollQuestion.optString("census", "None"))) {
                party_all.setImageResource(R.drawable.party_all_off);
                party_dem.setImageResource(R.drawable.party_dem_on);

                audienceSize.setText(targetData.optString("democrat", "0"));
            }

            if ("Independent".equals(pollQuestion.optString("census", "None"))) {
                party_all.setImageResource(R.drawable.party_all_off);
                party_indep.setImageResource(R.drawable.party_ind_on);

                audienceSize.setText(targetData.optString("independent", "0"));
            }

            if ("Republican".equals(pollQuestion.optString("census", "None"))) {
                party_all.setImageResource(R.drawable.party_all_off);
                party_rep.setImageResource(R.drawable.party_rep_on);

                audienceSize.setText(targetData.optString("republican", "0"));
            }

            if ("iOS".equals(pollQuestion.optString("census", "None"))) {
                device_all.setImageResource(R.drawable.device_all_off);
                device_ios.setImageResource(R.drawable.device_ios_on);

                audienceSize.setText(targetData.optString("ios", "0"));
            }

            if ("Android".equals(pollQuestion.optString("census", "None"))) {
                device_all.setImageResource(R.drawable.device_all_off);
                device_android.setImageResource(R.drawable.device_android_on);

                audienceSize.setText(targetData.optString("android", "0"));
            }

            if ("Parents".equals(pollQuestion.optString("census", "None"))) {
                // setChecked notifies the listener only when the state changes: if the user ticked
                // the box it is already checked, and on the first call from onCreate no listener
                // is attached yet, so this does not start another update.
                parents_only.setChecked(true);

                audienceSize.setText(targetData.optString("parents", "0"));
            }
        } else {
            // Census "None" (the followers segment or any "all"/"both" option) shows the follower
            // count.
            audienceSize.setText(targetData.optString("followers", "0"));
        }
    }

    @Override
    public void onResume() {
        // Records the screen on every resume, including when the user comes back from the preview.
        super.onResume();
        ((GlobalState) getApplication()).trackScreen("Target Question View");
    }
}
