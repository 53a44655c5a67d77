/*
 * Shows the user's notifications in a list and sends each tapped row to the screen for the thing
 * it refers to. A GetNotificationsTask loads the list off the main thread, once on create and
 * again on each swipe refresh, and appends the rows to the list the adapter wraps. Tapping a poll
 * row goes straight to the poll list by setting flags on the application object. Other kinds start
 * a LoadNotificationTask, which fetches the notification's detail and opens a comment thread, a
 * message, a profile or a web link. The tapped row is kept in the notification field, and the
 * detail task reads that field again when its result arrives.
 */
package com.valvoza.soh.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.activity.messages.MessageDetailActivity;
import com.valvoza.soh.activity.polls.PollListActivity;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.adapter.NotificationAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationActivity extends ListActivity {
    UserProfile userProfile;

    /**
     * Backing list shared by reference with the adapter; it is only changed in place and followed
     * by notifyDataSetChanged, so the adapter always reads this same object.
     */
    List<JSONObject> notifications;
    NotificationAdapter notificationAdapter;
    /**
     * Row last tapped; LoadNotificationTask.onPostExecute picks its branch from this field rather
     * than from the fetched detail, so it follows whichever row was tapped most recently.
     */
    JSONObject notification;
    DialogInterface dialog;
    SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        NavigationHelper.setupLeftNav(this, "NOTIFICATIONS");

        TextView pageTitle = (TextView) findViewById(R.id.page_title);
        pageTitle.setText("NOTIFICATIONS");

        ImageView rightButton = (ImageView) findViewById(R.id.right_button);
        // The button stays hidden but keeps its space in the title bar.
        rightButton.setVisibility(View.INVISIBLE);


        SohDataProvider dp = new SohDataProvider(getBaseContext());
        userProfile = dp.getUserProfile();
        dp.close();

        notifications = new ArrayList<>();
        notificationAdapter = new NotificationAdapter(this, notifications);
        setListAdapter(notificationAdapter);
        // Initial load; its onPostExecute also stops the swipe spinner, which does nothing when no
        // refresh is showing.
        new GetNotificationsTask().execute();


        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    // position indexes the same list the adapter shows, so the row object here is
                    // the one drawn at the tapped place.
                    notification = notifications.get(position);

                    // getString throws when entity is absent; the catch below absorbs that, so
                    // such a row does nothing on tap and never reaches the reference_type branch.
                    if ("Poll".equals(notification.getString("entity"))) {
                        ((GlobalState) getApplication()).pollListType = 0;
                        ((GlobalState) getApplication()).shouldReloadPolls = true;
                        // A poll_id above zero switches the poll list to type 11 with that id as
                        // search value, e.g. poll_id 42 gives pollListType 11 and pollSearchValue
                        // "42"; with no poll_id the list opens as type 0, and shouldReloadPolls
                        // asks it to load afresh either way.
                        if (notification.optLong("poll_id",0) > 0) {
                            ((GlobalState) getApplication()).pollListType = 11;
                            ((GlobalState) getApplication()).pollSearchValue = notification.optString("poll_id");
                        }
                        Intent intent = new Intent(NotificationActivity.this, PollListActivity.class);
                        startActivity(intent);
                    }



                    else if ("Comment".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a comment");
                        // Sends the notification's own id, not entity_id; the detail task's result
                        // supplies what the next screen needs.
                        new LoadNotificationTask().execute(notification.getInt("id"));
                    }
                    else if ("Message".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity", "going to a Message");
                        new LoadNotificationTask().execute(notification.getInt("id"));
                    }
                    else if ( "CandidateComment".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity","going to a candidate comment");
                        new LoadNotificationTask().execute(notification.getInt("id"));
                    }
                    else if ( "CandidateResource".equals(notification.getString("entity"))) {
                        Log.d("NotificationActivity","going to a candidate link");
                        new LoadNotificationTask().execute(notification.getInt("id"));
                    }

                    // This is keyed on reference_type rather than entity, and only taken when no
                    // entity branch above was, so one tap starts one detail load.
                    else if ( "Profile".equals(notification.getString("reference_type"))) {
                        Log.d("NotificationActivity","going to a profile");
                        new LoadNotificationTask().execute(notification.getInt("id"));
                    }


                } catch (Exception e) {
                    // Any JSON or navigation failure for one row is logged and leaves the list
                    // usable.
                    e.printStackTrace();
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing before the reload removes stale rows at once; GetNotificationsTask then
                // appends the fresh ones and turns the spinner off.
                swipeLayout.setRefreshing(true);
                notifications.clear();
                notificationAdapter.notifyDataSetChanged();
                new GetNotificationsTask().execute();

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationHelper.setupLeftNav(this, "NOTIFICATIONS");
        NotificationHelper.checkPendingNotifications(this);
    }

    private class GetNotificationsTask extends AsyncTask<Void, Integer, List<JSONObject>> {
        @Override
        protected List<JSONObject> doInBackground(Void... params) {

            // Runs on the background thread; the list is only touched later in onPostExecute on
            // the main thread.
            List<JSONObject> newNotifications = SohService.loadNotifications();
            Log.d("NotificationActivity", "new notification size:" + newNotifications.size());

            return newNotifications;

        }

        @Override
        protected void onPostExecute(List<JSONObject> result) {
            // Appends rather than replaces, so callers clear the list first when a full reload is
            // wanted, as the swipe handler does.
            notifications.addAll(result);
            notificationAdapter.notifyDataSetChanged();
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Fetches one notification's detail by id in the background, then opens the matching screen on
     * the main thread; a null result opens nothing.
     */
    private class LoadNotificationTask extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            return SohService.loadNotificationDetail(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if ( "Comment".equals(notification.optString("entity"))) {


                Log.d("NotificationActivity", "going to a comment");

                // A missing result or one without a poll object leaves the user on this list.
                if (result != null && result.optJSONObject("poll") != null) {
                    Intent intent = new Intent(NotificationActivity.this, PollCommentsActivity.class);
                    intent.putExtra("poll", result.optJSONObject("poll").toString());
                    // entity_id becomes PollCommentsActivity's scroll target, which keeps loading
                    // comment pages until a comment with that id shows and then selects it.
                    intent.putExtra("scroll", notification.optLong("entity_id"));
                    startActivity(intent);
                }

            }
            else if ( "CandidateResource".equals(notification.optString("entity"))) {
                Log.d("NotificationActivity","going to a candidate link");
                if (result != null) {
                    // The detail's url is handed to any app that can view it; an empty url still
                    // goes through Uri.parse.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.optString("url")));
                    startActivity(intent);
                }
            }

            else if ( "Message".equals(notification.optString("entity"))) {
                Log.d("NotificationActivity","going to a new message");

                if (result != null && result.optJSONObject("message") != null) {
                    Intent intent = new Intent( NotificationActivity.this, MessageDetailActivity.class);
                    intent.putExtra("message", result.optJSONObject("message").toString());
                    startActivity(intent);
                }
            }
            else if ( "Profile".equals(notification.optString("reference_type"))) {
                Log.d("NotificationActivity","going to a profile");

                if (result != null ) {
                    Log.d("NotificationActivity","data wasn't null");
                    Intent intent = new Intent( NotificationActivity.this, ProfileDetailActivity.class);
                    // ProfileDetailActivity receives only the screen name taken from the detail,
                    // not the whole object.
                    intent.putExtra("screen_name", result.optString("profile_screen_name"));
                    startActivity(intent);
                } else {
                    Log.d("NotificationActivity","data was null");
                }
            }
        }
    }
}
