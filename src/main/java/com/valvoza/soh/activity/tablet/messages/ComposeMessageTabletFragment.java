/*
 * Shows a screen for composing a message to the screen name passed in the fragment arguments, with
 * close and send buttons. Send reads the text field and runs SohService.sendMessage in a
 * background AsyncTask. When the task finishes and the fragment is still added, the keyboard is
 * hidden, a toast is shown and the activity's back handling closes the screen, as the close button
 * does.
 */
package com.valvoza.soh.activity.tablet.messages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valvoza.soh.R;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

public class ComposeMessageTabletFragment extends Fragment {

    public String screenName;
    public UserProfile up;

    public ComposeMessageTabletFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_compose_message_tablet, container, false);

        // Requires fragment arguments: without them getArguments returns null and this line
        // throws. The screen_name value is both the label text and the recipient.
        screenName = getArguments().getString("screen_name");

        SohDataProvider sohDataProvider = new SohDataProvider(getActivity());
        up = sohDataProvider.getUserProfile();
        sohDataProvider.close();

        Button closeButton = (Button) rootView.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen through the activity's back handling; the send task ends the
                // same way.
                ComposeMessageTabletFragment.this.getActivity().onBackPressed();
            }
        });

        TextView screenNameLabel = (TextView) rootView.findViewById(R.id.screen_name_text);

        screenNameLabel.setText(screenName);

        Button sendButton = (Button) rootView.findViewById(R.id.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is read at the moment send is tapped, and the field is looked up
                // through the activity's view hierarchy.
                final EditText editText = (EditText) ComposeMessageTabletFragment.this.getActivity().findViewById(R.id.message_text);

                SendMessageThreadTask mtt = new SendMessageThreadTask();
                String[] texts = {editText.getText().toString()};
                mtt.execute(texts);

            }
        });


        return rootView;


    }

    private class SendMessageThreadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            // The send can finish after the fragment is detached, when getActivity would return
            // null and the steps below would fail.
            if (!isAdded()) return;

            final EditText editText = (EditText) ComposeMessageTabletFragment.this.getActivity().findViewById(R.id.message_text);

            // Setting the mode keeps the keyboard hidden when the window regains focus, and the
            // hide call closes it if it is open now.
            ComposeMessageTabletFragment.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) ComposeMessageTabletFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            Toast.makeText(ComposeMessageTabletFragment.this.getActivity(), "Message Sent", Toast.LENGTH_LONG).show();



            ComposeMessageTabletFragment.this.getActivity().onBackPressed();

        }

        @Override
        protected Void doInBackground(String... strings) {
            // Sends to screenName with no conversation object, unlike replies in
            // MessagesTabletFragment, which pass the selected conversation.
            SohService.sendMessage(screenName, null, strings[0]);

            return null;
        }
    }

}
