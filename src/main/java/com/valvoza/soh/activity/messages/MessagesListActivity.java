/*
 * Lists the user's conversations and reloads them on every resume. GetMessagesTask fetches a page
 * in the background into newmessages, and updateUI copies it into messages on the UI thread.
 * Tapping a row opens MessageDetailActivity with that row's JSON. When the row's "following" value
 * is 0, a dialog is shown instead; it offers follow, view profile, delete or cancel. Both
 * gotoProfile and followUserMessage pick the other party the same way: the sender, unless the
 * sender is the user.
 */
package com.valvoza.soh.activity.messages;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.profile.ProfileDetailActivity;
import com.valvoza.soh.adapter.MessagesListAdapter;
import com.valvoza.soh.helper.NavigationHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessagesListActivity extends ListActivity {

    List<JSONObject> messages;
    /**
     * Written by the background task and read by updateUI on the UI thread once the task has
     * finished.
     */
    List<JSONObject> newmessages;
    MessagesListAdapter adapter;
    DialogInterface dialog;
    UserProfile up;
    /**
     * Page number passed to getMessages; it is never assigned here, so it stays at its default of
     * 0.
     */
    int currentPage;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages_list);
        NavigationHelper.setupLeftNav(this, "MESSAGES");
        TextView pageTitle = (TextView)findViewById(R.id.page_title);
        pageTitle.setText("MESSAGES");

        ImageView imageView = (ImageView)findViewById(R.id.right_button);
        imageView.setImageResource(R.drawable.question_button);
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLaunchNewActivity = new Intent(MessagesListActivity.this, MessagingHelpActivity.class);
                MessagesListActivity.this.startActivity(intentLaunchNewActivity);
            }
        });


        // The profile is loaded once; its screen name picks the other party in gotoProfile and
        // followUserMessage.
        SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
        this.up = sdp.getUserProfile();
        sdp.close();

        // An empty adapter is set at once so the list view exists; onResume then clears the list
        // and starts the load.
        this.messages = new ArrayList<JSONObject>();
        this.adapter = new MessagesListAdapter(MessagesListActivity.this, this.messages);
        this.adapter.up = this.up;
        this.adapter.notifyDataSetChanged();
        this.setListAdapter(this.adapter);

        ListView lv = getListView();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, final View arg1, int which, long arg3) {
                try {
                    // The row position is used directly as an index into messages, the list the
                    // adapter shows.
                    final JSONObject message = MessagesListActivity.this.messages.get(which);

                    // optInt gives 0 when "following" is missing, so a row without that key also
                    // gets the dialog.
                    if(0 == message.optInt("following")){
                        final CharSequence[] items = {"Follow", "View Profile","Delete Message","Cancel"};
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MessagesListActivity.this);
                            builder.setTitle("New message available.  You must be following each other to exchange messages.");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Cases match the order of items; "Cancel" (index 3) has no
                                    // case, so the dialog just closes.
                                    switch (item) {
                                        case 0:
                                            MessagesListActivity.this.followUserMessage(message);
                                            break;
                                        case 1:
                                            MessagesListActivity.this.gotoProfile(message);
                                            break;
                                        case 2:
                                            // The list itself is not changed here; the row
                                            // disappears only when the list is next loaded.
                                            new DeleteMessageTask().execute(message.optInt("id"));
                                            break;
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning here stops the detail screen from opening for rows that are
                        // not followed.
                        return;
                    }
                    Intent intentLaunchNewActivity = new Intent(MessagesListActivity.this, MessageDetailActivity.class);
                    // The row is passed as a JSON string, which MessageDetailActivity parses back
                    // from the "message" extra.
                    intentLaunchNewActivity.putExtra("message", message.toString());
                    MessagesListActivity.this.startActivity(intentLaunchNewActivity);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    public void onResume() {
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
        // The list is emptied on every resume while the messages load again. This also runs on
        // first launch, because onResume follows onCreate.
        this.messages.clear();
        // The null check guards the adapter that updateUI replaces.
        if(this.adapter != null)
            this.adapter.notifyDataSetChanged();
        new GetMessagesTask().execute();
    }

    /**
     * Opens the profile of the other party: for a message from "ann" while the user is "ann", the
     * recipient's profile opens.
     */
    public void gotoProfile(JSONObject message){
        Intent intentLaunchNewActivity = new Intent(this, ProfileDetailActivity.class);
        String screenName = message.optString("sender_screen_name");

        if(this.up.screenName.equals(message.optString("sender_screen_name")))
            screenName = message.optString("recipient_screen_name");
        intentLaunchNewActivity.putExtra("screen_name", screenName);
        this.startActivity(intentLaunchNewActivity);
    }

    /**
     * Follows the other party, chosen as in gotoProfile, then opens the conversation.
     */
    public void followUserMessage(JSONObject message){
        String screenName = message.optString("sender_screen_name");

        if(this.up.screenName.equals(message.optString("sender_screen_name")))
            screenName = message.optString("recipient_screen_name");

        // The follow runs in the background (no network on the main thread) and the thread opens
        // at once. Any failure of the follow request does not stop it.
        final String followName = screenName;
        AsyncTask.execute(new Runnable() { public void run() { SohService.followUser(followName); } });

        Intent intentLaunchNewActivity = new Intent(this, MessageDetailActivity.class);
        intentLaunchNewActivity.putExtra("message", message.toString());
        this.startActivity(intentLaunchNewActivity);
    }

    /**
     * The list is replaced by the page loaded, so a load started by an earlier resume does not
     * list it twice. A new adapter is built over the list each time.
     */
    public void updateUI(){
        this.messages.clear();
        this.messages.addAll(this.newmessages);
        this.adapter = new MessagesListAdapter(MessagesListActivity.this, this.messages);
        this.adapter.up = this.up;
        this.adapter.notifyDataSetChanged();
        this.setListAdapter(this.adapter);
    }

    /**
     * The page is handed back through the newmessages field, not as the task's result.
     */
    private class GetMessagesTask extends AsyncTask<Void,Void,Void> {


        protected void onPostExecute(Void result) {
            MessagesListActivity.this.updateUI();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The activity is passed along with the page number.
            MessagesListActivity.this.newmessages = SohService.getMessages(MessagesListActivity.this.currentPage,MessagesListActivity.this);

            return null;
        }
    }

    private class DeleteMessageTask extends AsyncTask<Integer,Void,Void> {

        /**
         * Only a toast is shown; the list keeps its rows until it is next loaded.
         */
        protected void onPostExecute(Void result) {
            Toast toast = Toast.makeText(MessagesListActivity.this, "Message Deleted", Toast.LENGTH_LONG);
            toast.show();
        }

        @Override
        protected Void doInBackground(Integer... messageIds) {
            SohService.deleteMessage(messageIds[0]);
            return null;
        }
    }
}
