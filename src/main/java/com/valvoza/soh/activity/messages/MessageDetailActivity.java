/*
 * Shows one conversation thread and lets the user reply to it or delete it. The starting message
 * arrives as JSON in the intent extra "message". GetMessageThreadTask fetches the thread in the
 * background and appends it to the shared messages list. updateUI then rebuilds the adapter over
 * that list and makes the root message the new this.message, which later sends and fetches use.
 * Sending clears the list and fetches the thread again; deleting finishes the activity.
 */
package com.valvoza.soh.activity.messages;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valvoza.soh.R;
import com.valvoza.soh.adapter.MessageDetailAdapter;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageDetailActivity extends ListActivity {
    /**
     * The message the thread is keyed on: first the one from the intent, then whichever fetched
     * item updateUI finds with parent_id 0.
     */
    JSONObject message;
    /**
     * Shared with the adapter and changed only on the UI thread, in onPostExecute and the send
     * callback.
     */
    List<JSONObject> messages;
    MessageDetailAdapter adapter;
    DialogInterface dialog;
    UserProfile up;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail_list);
        // The profile is read once and the provider closed at once; up.screenName decides which
        // side of the conversation the user is on.
        SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
        this.up = sdp.getUserProfile();
        sdp.close();

        String message_json = this.getIntent().getExtras().getString("message");
        this.message = JsonDataHelper.fromString(message_json);

        TextView pageTitle = (TextView)findViewById(R.id.page_title);
        // The title names the other party: if up.screenName is "ann" and the sender is "ann", the
        // recipient is shown, otherwise the sender.
        if(up.screenName.equals(this.message.optString("sender_screen_name")))
            pageTitle.setText(this.message.optString("recipient_screen_name"));
        else
            pageTitle.setText(this.message.optString("sender_screen_name"));

        ImageView imageView = (ImageView)findViewById(R.id.right_button);
        imageView.setImageResource(R.drawable.trashcan);
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MessageDetailActivity.this)

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Delete Conversation")
                        .setMessage("Are you sure you really want to delete this conversation?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // optInt gives 0 when the message has no "id" key.
                                new DeleteMessageTask().execute(MessageDetailActivity.this.message.optInt("id"));
                            }

                        }).setNegativeButton("No", null).show();
            }
        });


        // The list starts empty so the screen has an adapter before the first fetch returns.
        this.messages = new ArrayList<JSONObject>();
        this.adapter = new MessageDetailAdapter(MessageDetailActivity.this, this.messages);
        this.adapter.up = this.up;
        this.adapter.notifyDataSetChanged();
        this.setListAdapter(this.adapter);
        final EditText message_text = (EditText) findViewById(R.id.message_text);

        message_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d("MessageDetailActivity", "got focus trying to scroll");
                    // Selects the last row (count minus one) so the newest entries stay visible
                    // while the user types.
                    MessageDetailActivity.this.getListView().setSelection(MessageDetailActivity.this.getListView().getAdapter().getCount() - 1);

                }
            }
        });
        // Focus is moved to the list so the text field is not focused when the screen opens.
        message_text.clearFocus();
        MessageDetailActivity.this.getListView().requestFocus();

        Button send_btn = (Button)findViewById(R.id.send_button);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendMessageThreadTask().execute(message_text.getText().toString());
            }
        });
        // First load of the thread; its result lands in onPostExecute on the UI thread.
        new GetMessageThreadTask().execute();


    }

    @Override
    public void onResume(){
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
        EditText message_text = (EditText) findViewById(R.id.message_text);
        message_text.clearFocus();
    }

    public void updateUI(){
        if(this.messages == null)
            this.messages = new ArrayList<JSONObject>();

        // A new adapter is built over the same list on every update.
        this.adapter = new MessageDetailAdapter(MessageDetailActivity.this, this.messages);
        this.adapter.up = this.up;
        this.adapter.notifyDataSetChanged();
        this.setListAdapter(this.adapter);

        // If several items have parent_id 0, the last one in the list wins; optInt also gives 0
        // when the key is missing.
        for(JSONObject jsonObject : this.messages) {
            if(jsonObject.optInt("parent_id") == 0){
                this.message = jsonObject;
            }
        }

    }

    private class SendMessageThreadTask extends AsyncTask<String,Void,Void> {

        @Override
        protected void onPostExecute(Void result) {

            Toast toast = Toast.makeText(MessageDetailActivity.this, "Message Sent", Toast.LENGTH_LONG);
            toast.show();
            EditText message_text = (EditText) findViewById(R.id.message_text);
            message_text.setText("");

            // The list is emptied before the refetch because GetMessageThreadTask only appends.
            MessageDetailActivity.this.messages.clear();
            MessageDetailActivity.this.adapter.notifyDataSetChanged();

            new GetMessageThreadTask().execute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // The reply goes to the other party by the same rule as the title, with the current
            // thread message passed along.
            if(MessageDetailActivity.this.up.screenName.equals(MessageDetailActivity.this.message.optString("sender_screen_name"))){
                SohService.sendMessage(MessageDetailActivity.this.message.optString("recipient_screen_name"),MessageDetailActivity.this.message,strings[0]);
            }
            else {
                SohService.sendMessage(MessageDetailActivity.this.message.optString("sender_screen_name"), MessageDetailActivity.this.message, strings[0]);
            }

            return null;
        }
    }

    private class GetMessageThreadTask extends AsyncTask<Void,Void,List<JSONObject>> {

        protected void onPostExecute(List<JSONObject> jsonObjects) {
            // Appends only, on the UI thread that the list is drawn from, so callers clear the
            // list before a refetch.
            MessageDetailActivity.this.messages.addAll(jsonObjects);
            MessageDetailActivity.this.updateUI();
        }

        @Override
        protected List<JSONObject> doInBackground(Void... params) {
            // Runs off the UI thread and reads this.message, which after the first update is the
            // root message.
            return SohService.getMessageDetail(MessageDetailActivity.this.message);
        }
    }

    private class DeleteMessageTask extends AsyncTask<Integer,Void,Void> {

        protected void onPostExecute(Void result) {
            Toast toast = Toast.makeText(MessageDetailActivity.this, "Message Deleted", Toast.LENGTH_LONG);
            toast.show();
            // After the delete the screen closes and the user returns to the screen that opened
            // it.
            MessageDetailActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Integer... messageIds) {
            SohService.deleteMessage(messageIds[0]);
            return null;
        }
    }
}
