/*
 * Edits the user's notification preferences. The stored profile's fourteen notify flags are copied
 * into the static map notify_preferences. The same fourteen keys, in a fixed order, are handed to
 * ProfileNotificationAdapter as its rows. Pressing save copies the map's values back onto a
 * freshly read profile, stores it locally, sets UserProfile.dirty, and then sends the profile to
 * SohService in the background. After that the screen closes with a toast.
 */
package com.valvoza.soh.activity.profile;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.ProfileNotificationAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditNotificationsProfileActivity extends ListActivity {
    UserProfile up;
    ProfileNotificationAdapter adapter;
    /**
     * Public and static, so it is reachable without this instance. Each onCreate replaces it, and
     * validate reads it when saving.
     */
    public static Map<String, Boolean> notify_preferences;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_profile_edit_notifications);

        TextView tv = (TextView) findViewById(R.id.page_title);
        tv.setText("");

        ImageView holder = (ImageView)findViewById(R.id.right_button);
        holder.setClickable(true);
        holder.setImageResource(R.drawable.en_save_button);

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });


        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        // This order sets the row order. Every name here needs an entry in notify_preferences,
        // because validate reads all fourteen keys.
        List<String> names = new ArrayList<String>();
        names.add("notify_new_poll");
        names.add("notify_new_user_poll");
        names.add("notify_reply");
        names.add("notify_like");
        names.add("notify_follower");
        names.add("notify_agree");
        names.add("notify_message");
        names.add("notify_reask");
        names.add("notify_candidate_news");
        names.add("notify_candidate_polls");
        names.add("notify_candidate_comments");
        names.add("notify_mention");
        names.add("notify_user_poll_comments");
        names.add("notify_poll_close");

        // Keys mostly follow the field names. The exception is "notify_follower", which holds
        // notifyNewFollower.
        notify_preferences = new HashMap<String, Boolean>();
        notify_preferences.put("notify_new_poll", up.notifyNewPoll);
        notify_preferences.put("notify_new_user_poll", up.notifyNewUserPoll);
        notify_preferences.put("notify_reply", up.notifyReply);
        notify_preferences.put("notify_like", up.notifyLike);
        notify_preferences.put("notify_follower", up.notifyNewFollower);
        notify_preferences.put("notify_agree", up.notifyAgree);
        notify_preferences.put("notify_message", up.notifyMessage);
        notify_preferences.put("notify_reask", up.notifyReask);
        notify_preferences.put("notify_candidate_news", up.notifyCandidateNews);
        notify_preferences.put("notify_candidate_polls", up.notifyCandidatePolls);
        notify_preferences.put("notify_candidate_comments", up.notifyCandidateComments);
        notify_preferences.put("notify_mention", up.notifyMention);
        notify_preferences.put("notify_user_poll_comments", up.notifyUserPollComments);
        notify_preferences.put("notify_poll_close", up.notifyPollClose);

        this.getListView().setDivider(getResources().getDrawable(android.R.color.black));
        adapter = new ProfileNotificationAdapter(this, names);
        this.setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows from the current map values on every return to the screen.
        adapter.notifyDataSetChanged();

    }


    private void validate() {
        // The profile is read again so that fields other than the notify flags come from the
        // latest stored copy.
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        // Each get must find its key: a missing key returns null, and booleanValue would then
        // throw.
        up.notifyNewPoll = notify_preferences.get("notify_new_poll").booleanValue();
        up.notifyNewUserPoll = notify_preferences.get("notify_new_user_poll").booleanValue();
        up.notifyReply = notify_preferences.get("notify_reply").booleanValue();
        up.notifyLike = notify_preferences.get("notify_like").booleanValue();
        up.notifyNewFollower = notify_preferences.get("notify_follower").booleanValue();
        up.notifyAgree = notify_preferences.get("notify_agree").booleanValue();
        up.notifyMessage = notify_preferences.get("notify_message").booleanValue();
        up.notifyReask = notify_preferences.get("notify_reask").booleanValue();
        up.notifyCandidateNews = notify_preferences.get("notify_candidate_news").booleanValue();
        up.notifyCandidatePolls = notify_preferences.get("notify_candidate_polls").booleanValue();
        up.notifyCandidateComments = notify_preferences.get("notify_candidate_comments").booleanValue();
        up.notifyMention = notify_preferences.get("notify_mention").booleanValue();
        up.notifyUserPollComments = notify_preferences.get("notify_user_poll_comments").booleanValue();
        up.notifyPollClose = notify_preferences.get("notify_poll_close").booleanValue();
        sdp.saveUserProfile(up);
        // Set after the local save and before the remote send.
        UserProfile.dirty = true;
        sdp.close();

        // The task reads the field up, which at this point holds the profile just saved locally.
        new SaveUserProfileTask().execute();

    }
    private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(final Void nothing) {
            Toast.makeText(getApplicationContext(), "Notification preferences Updated", Toast.LENGTH_SHORT).show();
            // Closes once the service call returns; no outcome is reported, so the toast appears
            // in every case.
            EditNotificationsProfileActivity.this.finish();
        }

        @Override
        protected Void doInBackground(final Void... pargs) {
            SohService.saveUserProfile(up);
            return null;
        }
    }

}
