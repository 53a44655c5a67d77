/*
 * Runs a two-pane tablet messages screen: a list of conversations on one side, and on the other
 * the open thread with send and delete controls. GetMessagesTask loads conversations in the
 * background and updateUI appends them to conversations and builds a new list adapter. A tap on a
 * row whose following flag is 0 offers follow, profile and delete options; otherwise the row
 * becomes selectedMessage and GetMessageThreadTask fetches its thread, which updateMessageDetailUI
 * appends to messages. selectedMessage is the state the pieces share: sending and thread loading
 * read it, and deleting resets it and reloads the list. Each task with an onPostExecute checks
 * isAdded before touching views, because the fragment may be detached by the time it finishes.
 */
package com.valvoza.soh.activity.tablet.messages;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.tablet.TabletActivity;
import com.valvoza.soh.adapter.MessageDetailAdapter;
import com.valvoza.soh.adapter.MessagesListAdapter;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessagesTabletFragment extends Fragment {

    /**
     * Rows of the conversation list. A tapped position indexes this list, and updateUI appends to
     * it rather than replacing it.
     */
    public List<JSONObject> conversations;
    /**
     * Messages of the open thread. Every thread fetch in this class is preceded by a clear, so
     * after updateMessageDetailUI's append the list holds only the latest fetch.
     */
    public List<JSONObject> messages;
    /**
     * Static, so it is shared by all instances and overwritten whenever any instance creates its
     * view. Its screenName decides which side of a conversation is the other party.
     */
    private static UserProfile up;
    /**
     * Handoff from doInBackground to onPostExecute: the worker thread writes this value and the
     * matching update method reads it on the main thread.
     */
    List<JSONObject> newconversations;
    List<JSONObject> newmessages;
    /**
     * The conversation whose thread is open. Sending and thread loading read it when their
     * background work runs, so changing it before then changes what they act on.
     */
    public JSONObject selectedMessage = null;
    public MessagesListAdapter conversationsAdapter = null;
    MessageDetailAdapter messagesAdapter = null;
    public MessagesTabletFragment() {
    }

    /**
     * Page number passed to SohService.getMessages on each list load.
     */
    public int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages_tablet, container, false);


        // Reads the stored profile once per view creation and closes the provider right after.
        SohDataProvider sohDataProvider = new SohDataProvider(getActivity());
        up = sohDataProvider.getUserProfile();
        sohDataProvider.close();

        // The conversation argument is parsed only when present and longer than five characters.
        // Otherwise selectedMessage stays null and GetMessagesTask opens no thread after loading.
        if (getArguments() != null)
            if(getArguments().getString("conversation") != null)
                if(getArguments().getString("conversation").length() > 5) {
                    selectedMessage = JsonDataHelper.fromString(getArguments().getString("conversation"));
                }
        // New lists on each view creation, so a recreated view starts without rows from an earlier
        // one before updateUI appends.
        conversations = new ArrayList<>();
        messages = new ArrayList<>();


        // The detail pane starts empty: no name, no delete button and no send panel until a
        // conversation is opened.
        TextView screenNameLabel = (TextView) rootView.findViewById(R.id.screen_name_label);

        screenNameLabel.setText("");

        ImageView deleteMessageButton = (ImageView) rootView.findViewById(R.id.delete_button);

        deleteMessageButton.setVisibility(View.INVISIBLE);

        LinearLayout sendMessageLayout = (LinearLayout) rootView.findViewById(R.id.send_message_layout);

        sendMessageLayout.setVisibility(View.INVISIBLE);

        Button sendButton = (Button) rootView.findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) getActivity().findViewById(R.id.message_text);
                // Empty text sends nothing. Otherwise the button stays disabled until
                // SendMessageThreadTask finishes, so repeated taps cannot start another send while
                // one is pending.
                if(editText.getText().toString() != null && editText.getText().toString().length() > 0) {
                    view.setEnabled(false);
                    SendMessageThreadTask mtt = new SendMessageThreadTask();
                    String[] texts = {editText.getText().toString()};
                    mtt.execute(texts);
                }
            }
        });

        ListView lv = (ListView) rootView.findViewById(R.id.conversations_list);

        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        try {

                            // The row position indexes conversations, the same list the adapter is
                            // built on.
                            final JSONObject message = conversations.get(position);
                            // optInt gives 0 when the flag is missing or not numeric, so such rows
                            // also get the dialog instead of opening the thread.
                            if (message.optInt("following") == 0) {

                                final CharSequence[] items = {"Follow", "View Profile", "Delete Message", "Cancel"};
                                try {
                                    FragmentActivity activity = getActivity();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setTitle("New message available.  You must be following each other to exchange messages.");
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            // Item indexes follow the items array: 0 Follow, 1
                                            // View Profile, 2 Delete Message, 3 Cancel.
                                            switch (item) {
                                                case 0:
                                                    // Set before following so that the thread fetch in
                                                    // followUserMessage, and any later send, target this
                                                    // row.
                                                    selectedMessage = message;
                                                    followUserMessage(message);
                                                    break;
                                                case 1:
                                                    gotoProfile(message);
                                                    break;
                                                case 2: {
                                                    // Deletes at once using this row's id, without the
                                                    // confirmation that the delete button asks for.
                                                    DeleteMessageTask deleteTask = new DeleteMessageTask();
                                                    deleteTask.execute(message.optInt("id"));


                                                }
                                                break;
                                                case 3:

                                                    break;
                                            }
                                        }
                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A followed row opens its thread. The old thread is cleared first
                                // so the append in updateMessageDetailUI starts from empty.
                                selectedMessage = message;

                                messages.clear();
                                if(messagesAdapter!=null)
                                    messagesAdapter.notifyDataSetChanged();

                                conversationsAdapter.notifyDataSetChanged();

                                TextView screenNameLabel = (TextView) getActivity().findViewById(R.id.screen_name_label);

                                // Shows the other party. If the stored user is A and the message
                                // went from A to B, the label shows B; for a message from B it
                                // also shows B, taken from the sender.
                                if (up.screenName.equals(message.optString("sender_screen_name"))) {
                                    screenNameLabel.setText(message.optString("recipient_screen_name"));

                                } else {
                                    screenNameLabel.setText(message.optString("sender_screen_name"));

                                }


                                LinearLayout sendMessageLayout = (LinearLayout) getActivity().findViewById(R.id.send_message_layout);

                                sendMessageLayout.setVisibility(View.VISIBLE);

                                ImageView deleteMessageButton = (ImageView) getActivity().findViewById(R.id.delete_button);

                                deleteMessageButton.setVisibility(View.VISIBLE);

                                // Replaces any listener left from an earlier selection. The
                                // dialog's Yes handler reads selectedMessage only when it is
                                // tapped.
                                deleteMessageButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AlertDialog.Builder(getActivity())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle("Delete Conversation")
                                                .setMessage("Are you sure you really want to delete this conversation?")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        DeleteMessageTask deleteTask = new DeleteMessageTask();
                                                        // The id is taken when Yes is tapped, so it belongs
                                                        // to whichever conversation is open at that moment.
                                                        deleteTask.execute(selectedMessage.optInt("id"));
                                                    }

                                                })
                                                .setNegativeButton("No", null)
                                                .show();

                                    }

                                });
                                // Fetches the thread after the pane is set up; its result reaches
                                // messages through updateMessageDetailUI.
                                GetMessageThreadTask mtt = new GetMessageThreadTask();
                                mtt.execute();

                            }

                        } catch (Exception e) {
                            // Any failure while handling the tap is printed and the tap has no
                            // further effect.
                            e.printStackTrace();
                        }
                    }
                }

        );

        GetMessagesTask ct = new GetMessagesTask();
        ct.execute();

        return rootView;
    }

    public void onResume() {
        super.onResume();

    }


    /**
     * Conversations are appended, not replaced, so each call adds newconversations again. The
     * adapter is rebuilt every time, and conversationsAdapter stays null while the fragment is not added.
     */
    public void updateUI() {
        // The guard covers calls made after the fragment is detached, when getActivity would be
        // null and the list lookup would fail.
        if (isAdded()) {
            if (conversations == null)
                conversations = new ArrayList<>();

            conversations.addAll(newconversations);

            if (getActivity() == null) {
                Log.d("MessagesTabletFragment", "Activity is null, wtf?");
            }

            conversationsAdapter = new MessagesListAdapter(getActivity(), conversations);
            conversationsAdapter.up = up;
            conversationsAdapter.mtf = this;

            conversationsAdapter.notifyDataSetChanged();
            ListView lv = (ListView) getActivity().findViewById(R.id.conversations_list);
            // The list view needs the adapter set again because each call makes a new adapter
            // object.
            lv.setAdapter(conversationsAdapter);
        }

    }


    /**
     * Appends newmessages to messages and puts a new adapter on the thread list. There is no
     * isAdded check here, so GetMessageThreadTask checks before calling it.
     */
    public void updateMessageDetailUI() {

        if (messages == null)
            messages = new ArrayList<>();

        messages.addAll(newmessages);

        messagesAdapter = new MessageDetailAdapter(getActivity(), messages);
        messagesAdapter.up = up;

        messagesAdapter.notifyDataSetChanged();
        ListView lv = (ListView) getActivity().findViewById(R.id.messages_list);
        lv.setAdapter(messagesAdapter);

    }

    /**
     * Opens the other party's public profile. The hosting activity must be a TabletActivity, or
     * the cast throws ClassCastException.
     */
    public void gotoProfile(JSONObject message) {
        String screenName = message.optString("sender_screen_name");
        if (up.screenName.equals(message.optString("sender_screen_name"))) {
            screenName = message.optString("recipient_screen_name");
        }
        TabletActivity tablet = (TabletActivity) getActivity();
        tablet.showPublicProfile(screenName);
    }


    /**
     * Follows the other party in the background, then opens the thread in place, as a tap on an
     * already-followed row would; the thread fetch is queued after the follow.
     */
    public void followUserMessage(JSONObject message) {
        // Picks the other party by the same rule as the label: the recipient when the stored user
        // sent the message.
        String screenName = message.optString("sender_screen_name");
        if (up.screenName.equals(message.optString("sender_screen_name"))) {
            screenName = message.optString("recipient_screen_name");
        }
        new FollowUserTask().execute(screenName);
        try {
            // message is the entry held in conversations, so marking it makes the next tap on this
            // row open the thread directly. put declares JSONException, which is ignored here.
            message.put("following", 1);
        } catch (Exception e) {

        }

        messages.clear();
        // Until a thread has been loaded once, messagesAdapter is null and the method stops here,
        // so the label, send panel, delete button and thread fetch below are skipped.
        if(messagesAdapter==null)
            return;
        messagesAdapter.notifyDataSetChanged();

        TextView screenNameLabel = (TextView) getActivity().findViewById(R.id.screen_name_label);

        screenNameLabel.setText(screenName);

        LinearLayout sendMessageLayout = (LinearLayout) getActivity().findViewById(R.id.send_message_layout);

        sendMessageLayout.setVisibility(View.VISIBLE);

        ImageView deleteMessageButton = (ImageView) getActivity().findViewById(R.id.delete_button);

        deleteMessageButton.setVisibility(View.VISIBLE);

        // Same confirm-then-delete listener as a tap on a followed row; it reads selectedMessage
        // when Yes is tapped.
        deleteMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Delete Conversation")
                        .setMessage("Are you sure you really want to delete this conversation?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                DeleteMessageTask deleteTask = new DeleteMessageTask();
                                deleteTask.execute(selectedMessage.optInt("id"));
                            }

                        })
                        .setNegativeButton("No", null)
                        .show();

            }

        });

        GetMessageThreadTask mtt = new GetMessageThreadTask();

        mtt.execute();


    }

    /**
     * Only calls followUser. It has no onPostExecute, so the result is not shown anywhere on
     * screen.
     */
    private class FollowUserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            SohService.followUser(strings[0]);
            return null;
        }
    }

    /**
     * Loads conversations for currentPage. When it finishes it rebuilds the list and, if
     * selectedMessage is set, opens that conversation the same way a tap on a followed row does.
     */
    private class GetMessagesTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) return;

            updateUI();

            // Opens the conversation passed in the arguments. It runs after updateUI because it
            // relies on conversationsAdapter, which updateUI creates.
            if(selectedMessage != null) {
                messages.clear();
                if(messagesAdapter!=null)
                    messagesAdapter.notifyDataSetChanged();

                conversationsAdapter.notifyDataSetChanged();

                TextView screenNameLabel = (TextView) getActivity().findViewById(R.id.screen_name_label);

                if (up.screenName.equals(selectedMessage.optString("sender_screen_name"))) {
                    screenNameLabel.setText(selectedMessage.optString("recipient_screen_name"));

                } else {
                    screenNameLabel.setText(selectedMessage.optString("sender_screen_name"));

                }


                LinearLayout sendMessageLayout = (LinearLayout) getActivity().findViewById(R.id.send_message_layout);

                sendMessageLayout.setVisibility(View.VISIBLE);

                ImageView deleteMessageButton = (ImageView) getActivity().findViewById(R.id.delete_button);

                deleteMessageButton.setVisibility(View.VISIBLE);

                deleteMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Delete Conversation")
                                .setMessage("Are you sure you really want to delete this conversation?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        DeleteMessageTask deleteTask = new DeleteMessageTask();
                                        deleteTask.execute(selectedMessage.optInt("id"));
                                    }

                                })
                                .setNegativeButton("No", null)
                                .show();

                    }

                });
                GetMessageThreadTask mtt = new GetMessageThreadTask();
                mtt.execute();
            }
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // getActivity is called here on the worker thread, and the result is read afterwards
            // by updateUI.
            newconversations = SohService.getMessages(currentPage, getActivity());
            return null;
        }
    }

    /**
     * Fetches the thread for selectedMessage as it stands when doInBackground runs, then shows it
     * only if the fragment is still added.
     */
    private class GetMessageThreadTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) return;

            updateMessageDetailUI();

        }


        @Override
        protected Void doInBackground(Void... voids) {
            newmessages = SohService.getMessageDetail(selectedMessage);
            return null;
        }
    }

    private class SendMessageThreadTask extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {


                // The confirmation toast comes first, then the input is cleared and the thread is
                // fetched again so it includes the new message.
                Toast.makeText(getActivity(), "Message Sent", Toast.LENGTH_LONG).show();

                EditText editText = (EditText) getActivity().findViewById(R.id.message_text);

                editText.setText("");

                // Cleared before the fetch so the append in updateMessageDetailUI does not
                // duplicate earlier messages.
                messages.clear();
                messagesAdapter.notifyDataSetChanged();

                GetMessageThreadTask mtt = new GetMessageThreadTask();

                mtt.execute();

                Button sendButton = (Button) getActivity().findViewById(R.id.send_button);

                // Re-enables the send button that the tap disabled.
                sendButton.setEnabled(true);
            }
        }


        @Override
        protected Void doInBackground(String... strings) {
            // Replies to the other party and passes the conversation object, unlike the compose
            // screen, which passes none.
            if (up.screenName.equals(selectedMessage.optString("sender_screen_name"))) {
                SohService.sendMessage(selectedMessage.optString("recipient_screen_name"), selectedMessage, strings[0]);

            } else {
                SohService.sendMessage(selectedMessage.optString("sender_screen_name"), selectedMessage, strings[0]);

            }

            return null;
        }
    }

    /**
     * Deletes by conversation id. Afterwards it empties the detail pane, clears the list and loads
     * it again.
     */
    private class DeleteMessageTask extends AsyncTask<Integer, Void, Void> {


        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) return;



            Toast.makeText(getActivity(), "Conversation Deleted", Toast.LENGTH_LONG).show();


            messages.clear();
            if(messagesAdapter!=null)
                messagesAdapter.notifyDataSetChanged();

            TextView screenNameLabel = (TextView) getActivity().findViewById(R.id.screen_name_label);

            screenNameLabel.setText("");

            LinearLayout sendMessageLayout = (LinearLayout) getActivity().findViewById(R.id.send_message_layout);

            sendMessageLayout.setVisibility(View.INVISIBLE);

            ImageView deleteMessageButton = (ImageView) getActivity().findViewById(R.id.delete_button);

            deleteMessageButton.setVisibility(View.INVISIBLE);

            // Cleared before the reload, so GetMessagesTask's onPostExecute, which opens
            // selectedMessage whenever it is set, opens nothing.
            selectedMessage = null;

            // The list is loaded again, so the deleted conversation leaves it.
            conversations.clear();
            conversationsAdapter.notifyDataSetChanged();
            new GetMessagesTask().execute();

        }


        @Override
        protected Void doInBackground(Integer... integers) {
            // The id comes from optInt("id") on the conversation, which gives 0 when the key is
            // missing.
            SohService.deleteMessage(integers[0]);

            return null;
        }
    }
}
