/*
 * Tablet screen that lists the user's notifications and sets which notifications the user wants to
 * get. The list is filled by a background load on creation and on each pull-to-refresh. Tapping a
 * row either jumps to polls through GlobalState or starts a detail load whose reply opens a
 * comment thread, message, link or public profile in TabletActivity. The checkboxes are set from
 * the stored UserProfile, and the save button copies them back into that same object, stores it
 * locally and then sends it to the server in the background. The fields notifications,
 * notification and userProfile are shared between the UI callbacks and these tasks.
 */
package com.valvoza.soh.activity.tablet;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.adapter.NotificationAdapter;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationsTabletFragment extends Fragment {
    /**
     * Backs the adapter; both load paths change this list and then call notifyDataSetChanged.
     */
    List<JSONObject> notifications = new ArrayList<>();
    /**
     * Set on each tap. Each LoadNotificationTask keeps the notification it was started for, so a
     * reply is matched against the one it was loaded for.
     */
    JSONObject notification;
    NotificationAdapter notificationAdapter;
    SwipeRefreshLayout swipeLayout;
    DialogInterface dialog;
    /**
     * Loaded once in onCreateView; the save path writes the checkbox states into this same object
     * before it is stored and sent.
     */
    UserProfile userProfile;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_tablet, container, false);
        
        SohDataProvider dataProvider = new SohDataProvider(getActivity());
        userProfile = dataProvider.getUserProfile();
        dataProvider.close();
        
        ListView notificationsList = view.findViewById(R.id.notifications_list);
        // notifications is passed to the adapter here while still empty; rows appear once
        // LoadNotificationsTask adds its result.
        notificationsList.setAdapter(notificationAdapter = new NotificationAdapter(getActivity(), notifications));
        
        LoadNotificationsTask task = new LoadNotificationsTask();
        task.execute();
        
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Assigned before any LoadNotificationTask is created below, because each task
                    // copies this field when it is constructed.
                    notification = notifications.get(position);
                    
                    if ("Poll".equals(notification.getString("entity"))) {
                        ((GlobalState) getActivity().getApplication()).pollListType = 0;
                        ((GlobalState) getActivity().getApplication()).shouldReloadPolls = true;
                        
                        // optLong gives 0 when poll_id is absent, so only a positive id switches
                        // the list type. A poll_id of 42 gives pollListType 11 with
                        // pollSearchValue "42", while a missing id leaves type 0.
                        if (notification.optLong("poll_id", 0) > 0) {
                            ((GlobalState) getActivity().getApplication()).pollListType = 11;
                            ((GlobalState) getActivity().getApplication()).pollSearchValue = notification.optString("poll_id");
                        }
                        
                        ((TabletActivity) getActivity()).gotoPolls();
                        // Returning here keeps a Poll row out of the reference_type check further
                        // down, so a Poll notification whose reference_type is "Profile" does not
                        // also start a detail load.
                        return;
                    }
                    
                    if ("Comment".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a comment");
                        LoadNotificationTask task = new LoadNotificationTask();
                        // getInt throws when "id" is missing or not numeric; the catch below then
                        // drops the tap after printing the stack trace.
                        task.execute(notification.getInt("id"));
                    }
                    
                    else if ("Message".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a message");
                        LoadNotificationTask task = new LoadNotificationTask();
                        task.execute(notification.getInt("id"));
                    }
                    
                    else if ("CandidateComment".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a candidate comment");
                        LoadNotificationTask task = new LoadNotificationTask();
                        task.execute(notification.getInt("id"));
                    }
                    
                    else if ("CandidateResource".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a candidate link");
                        LoadNotificationTask task = new LoadNotificationTask();
                        task.execute(notification.getInt("id"));
                    }
                    
                    else if ("CandidatePoll".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a candidate poll");
                        
                        JSONObject candidate = new JSONObject();
                        try { candidate.put("id", (notification.optInt("candidate_id"))); } catch (Exception ex) {}
                    }
                    
                    // This tests reference_type, and only when no entity branch above was taken,
                    // so one tap starts one detail load.
                    else if ("Profile".equals(notification.getString("reference_type"))) {
                        LoadNotificationTask task = new LoadNotificationTask();
                        task.execute(notification.getInt("id"));
                    }
                    
                    
                } catch (Exception e) {
                    // Any JSONException from getString, such as a row with no "entity", ends the
                    // tap here with no navigation.
                    e.printStackTrace();
                }
            }
        });
        
        // Each box is paired with one profile flag, and saveNotificationPreferences reads the same
        // pairs back; a new setting needs both places changed, with the same id and field.
        CheckBox notifyNewPollBox = view.findViewById(R.id.notifyNewPollEdit);
        notifyNewPollBox.setChecked(userProfile.notifyNewPoll);
        CheckBox notifyNewUserPollBox = view.findViewById(R.id.notifyNewUserPollEdit);
        notifyNewUserPollBox.setChecked(userProfile.notifyNewUserPoll);
        CheckBox notifyCommentRepliesBox = view.findViewById(R.id.notifyCommentRepliesEdit);
        notifyCommentRepliesBox.setChecked(userProfile.notifyReply);
        CheckBox notifyCommentLikesBox = view.findViewById(R.id.notifyCommentLikesEdit);
        notifyCommentLikesBox.setChecked(userProfile.notifyLike);
        CheckBox notifyNewFollowerBox = view.findViewById(R.id.notifyNewFollowerEdit);
        notifyNewFollowerBox.setChecked(userProfile.notifyNewFollower);
        CheckBox notifyAgreeBox = view.findViewById(R.id.notifyAgreeEdit);
        notifyAgreeBox.setChecked(userProfile.notifyAgree);
        CheckBox notifyNewMessageBox = view.findViewById(R.id.notifyNewMessageEdit);
        notifyNewMessageBox.setChecked(userProfile.notifyMessage);
        CheckBox notifyPollSharingBox = view.findViewById(R.id.notifyPollSharingEdit);
        notifyPollSharingBox.setChecked(userProfile.notifyReask);
        CheckBox notifyCandidatePollsBox = view.findViewById(R.id.notifyCandidatePollsEdit);
        notifyCandidatePollsBox.setChecked(userProfile.notifyCandidatePolls);
        CheckBox notifyCandidateNewsBox = view.findViewById(R.id.notifyCandidateNewsEdit);
        notifyCandidateNewsBox.setChecked(userProfile.notifyCandidateNews);
        CheckBox notifyCandidateCommentsBox = view.findViewById(R.id.notifyCandidateCommentsEdit);
        notifyCandidateCommentsBox.setChecked(userProfile.notifyCandidateComments);
        CheckBox notifyMentionBox = view.findViewById(R.id.notifyMentionEdit);
        notifyMentionBox.setChecked(userProfile.notifyMention);
        CheckBox notifyUserPollCommentsBox = view.findViewById(R.id.notifyUserPollCommentsEdit);
        notifyUserPollCommentsBox.setChecked(userProfile.notifyUserPollComments);
        CheckBox notifyPollCloseBox = view.findViewById(R.id.notifyPollCloseEdit);
        notifyPollCloseBox.setChecked(userProfile.notifyPollClose);
        
        ImageView saveButton = view.findViewById(R.id.save_button);
        saveButton.setClickable(true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveNotificationPreferences();
            }
        });
        
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The list is emptied and redrawn before the reload so old rows do not stay beside
                // the new ones; LoadNotificationsTask turns the spinner off when its result
                // arrives.
                swipeLayout.setRefreshing(true);
                notifications.clear();
                notificationAdapter.notifyDataSetChanged();
                LoadNotificationsTask task = new LoadNotificationsTask();
                task.execute();
            }
        });
        
        return view;
    }
    
    public void saveNotificationPreferences() {
        // Checkboxes are found through the activity, so this works only while the fragment's view
        // is attached, as it is when the save button is tapped.
        CheckBox notifyNewPollBox = (CheckBox) getActivity().findViewById(R.id.notifyNewPollEdit);
        userProfile.notifyNewPoll = notifyNewPollBox.isChecked();
        CheckBox notifyNewUserPollBox = (CheckBox) getActivity().findViewById(R.id.notifyNewUserPollEdit);
        userProfile.notifyNewUserPoll = notifyNewUserPollBox.isChecked();
        CheckBox notifyCommentRepliesBox = (CheckBox) getActivity().findViewById(R.id.notifyCommentRepliesEdit);
        userProfile.notifyReply = notifyCommentRepliesBox.isChecked();
        CheckBox notifyCommentLikesBox = (CheckBox) getActivity().findViewById(R.id.notifyCommentLikesEdit);
        userProfile.notifyLike = notifyCommentLikesBox.isChecked();
        CheckBox notifyNewFollowerBox = (CheckBox) getActivity().findViewById(R.id.notifyNewFollowerEdit);
        userProfile.notifyNewFollower = notifyNewFollowerBox.isChecked();
        CheckBox notifyAgreeBox = (CheckBox) getActivity().findViewById(R.id.notifyAgreeEdit);
        userProfile.notifyAgree = notifyAgreeBox.isChecked();
        CheckBox notifyNewMessageBox = (CheckBox) getActivity().findViewById(R.id.notifyNewMessageEdit);
        userProfile.notifyMessage = notifyNewMessageBox.isChecked();
        CheckBox notifyPollSharingBox = (CheckBox) getActivity().findViewById(R.id.notifyPollSharingEdit);
        userProfile.notifyReask = notifyPollSharingBox.isChecked();
        CheckBox notifyCandidatePollsBox = (CheckBox) getActivity().findViewById(R.id.notifyCandidatePollsEdit);
        userProfile.notifyCandidatePolls = notifyCandidatePollsBox.isChecked();
        CheckBox notifyCandidateNewsBox = (CheckBox) getActivity().findViewById(R.id.notifyCandidateNewsEdit);
        userProfile.notifyCandidateNews = notifyCandidateNewsBox.isChecked();
        CheckBox notifyCandidateCommentsBox = (CheckBox) getActivity().findViewById(R.id.notifyCandidateCommentsEdit);
        userProfile.notifyCandidateComments = notifyCandidateCommentsBox.isChecked();
        CheckBox notifyMentionBox = (CheckBox) getActivity().findViewById(R.id.notifyMentionEdit);
        userProfile.notifyMention = notifyMentionBox.isChecked();
        CheckBox notifyUserPollCommentsBox = (CheckBox) getActivity().findViewById(R.id.notifyUserPollCommentsEdit);
        userProfile.notifyUserPollComments = notifyUserPollCommentsBox.isChecked();
        CheckBox notifyPollCloseBox = (CheckBox) getActivity().findViewById(R.id.notifyPollCloseEdit);
        userProfile.notifyPollClose = notifyPollCloseBox.isChecked();
        
        // The profile is written locally and the static UserProfile.dirty flag is set before the
        // server call starts, so the local copy holds the new choices while the upload is still
        // running.
        SohDataProvider dataProvider = new SohDataProvider(getActivity());
        dataProvider.saveUserProfile(userProfile);
        UserProfile.dirty = true;
        dataProvider.close();
        
        SaveUserProfileTask task = new SaveUserProfileTask();
        task.execute();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private class LoadNotificationsTask extends AsyncTask<Void, Void, List<JSONObject>> {
        protected List<JSONObject> doInBackground(Void... name) {
            return SohService.loadNotifications();
        }
        
        protected void onPostExecute(List<JSONObject> result) {
            // Appends to whatever the list already holds; the refresh path clears it first, and
            // the first load starts from the empty list.
            notifications.addAll(result);
            notificationAdapter.notifyDataSetChanged();
            // Stops the refresh spinner for both the first load and a pull-to-refresh.
            swipeLayout.setRefreshing(false);
        }
    }
    
    /**
     * Loads details for one notification id. Where it navigates depends on the notification tapped
     * when the task was started, and a null result navigates nowhere.
     */
    private class LoadNotificationTask extends AsyncTask<Integer, Void, JSONObject> {
        /**
         * The initializer runs when the task is created with new, on the UI thread right after the
         * tap assigned the outer field, so a later tap that reassigns the outer field does not
         * change what this task sees.
         */
        JSONObject notification = NotificationsTabletFragment.this.notification;

        protected JSONObject doInBackground(Integer... ids) {
            // ids[0] is the tapped notification's "id"; the reply may be null, and each branch
            // below checks for that before navigating.
            return SohService.loadNotificationDetail(ids[0]);
        }
        
        protected void onPostExecute(JSONObject result) {
            // A reply that arrives after the fragment is detached is dropped, since the
            // TabletActivity casts below need an activity.
            if (getActivity() == null) return;
            // These branches repeat the entity tests made at tap time. A CandidateComment row is
            // loaded at tap time but has no branch here, so it falls through to the reference_type
            // check and opens a profile only if that says "Profile".
            if ("Comment".equals(notification.optString("entity"))) {
                Log.d("NotificationActivity", "going to a comment");
                if (result != null) {
                    ((TabletActivity) getActivity()).showComments(result.optJSONObject("poll"), notification.optLong("entity_id"));
                }
            }
            
            else if ("Message".equals(notification.optString("entity"))) {
                Log.d("NotificationActivity", "going to a message");
                // A Message reply needs a "message" object; a reply without one opens nothing.
                if (result != null && result.optJSONObject("message") != null) {
                    ((TabletActivity) getActivity()).showSpecificMessage(result.optJSONObject("message"));
                }
            }
            
            else if ("CandidateResource".equals(notification.optString("entity"))) {
                Log.d("NotificationActivity", "going to a candidate link");
                if (result != null) {
                    ((TabletActivity) getActivity()).gotoLink(result.optString("url"));
                }
            }
            
            // Checked only when no entity branch matched, so one result opens one view.
            else if ("Profile".equals(notification.optString("reference_type"))) {
                Log.d("NotificationActivity", "going to a profile");
                if (result != null) {
                    ((TabletActivity) getActivity()).showPublicProfile(result.optString("profile_screen_name"));
                }
            }
        }
    }
    
    private class SaveUserProfileTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... name) {
            // Runs on a background thread after saveNotificationPreferences has already stored the
            // profile locally.
            SohService.saveUserProfile(userProfile);
            return null;
        }
        
        protected void onPostExecute(Void result) {
            // The toast is shown only if the fragment is still attached when the save returns.
            if (getActivity() == null) return;
            Toast.makeText(getActivity().getApplicationContext(), "Notification Preferences Saved", Toast.LENGTH_SHORT).show();
        }
    }
}
