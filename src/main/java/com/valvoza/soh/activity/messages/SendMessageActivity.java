/*
 * Composes a new message to the screen name given in the intent extras and shows the avatar
 * through Glide when a URL is given. The message is sent in the background with no thread message,
 * and the screen closes once it is sent. In parallel, GetFollowersTask fetches profiles. updateUI
 * hides the following label when the recipient appears in the "followers" array.
 */
package com.valvoza.soh.activity.messages;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valvoza.soh.R;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;
import com.valvoza.soh.service.SohService;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMessageActivity extends AppCompatActivity {
    String screenName;
    UserProfile up;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        final Bundle extras = this.getIntent().getExtras();
        // The recipient for both the send and the follower check.
        this.screenName = extras.getString("screen_name");

        final ImageView avatarImage = findViewById(R.id.avatar_image);
        final String avatar = extras.getString("avatar");
        // The avatar is optional; when it is missing or empty, the layout's default image stays.
        if(avatar != null && avatar.length() > 0) {

            Glide.with(this)
                    .load(avatar)
                    .into(avatarImage);


        }

        SohDataProvider sdp = new SohDataProvider(this.getBaseContext());
        this.up = sdp.getUserProfile();
        sdp.close();

        ImageView imageView = (ImageView)findViewById(R.id.right_button);
        imageView.setVisibility(View.INVISIBLE);

        TextView pageTitle = (TextView)findViewById(R.id.page_title);
        pageTitle.setText("NEW MESSAGE");

        TextView screenNameLabel = (TextView)findViewById(R.id.screen_name_label);
        screenNameLabel.setText(this.screenName);

        final EditText message_text = (EditText) findViewById(R.id.message_text);

        Button send_btn = (Button)findViewById(R.id.send_button);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at the moment of the tap and sent as typed.
                new SendMessageThreadTask().execute(message_text.getText().toString());
            }
        });
        new GetFollowersTask().execute();

    }

    @Override
    public void onResume(){
        super.onResume();
        NotificationHelper.checkPendingNotifications(this);
    }

    /**
     * Hides the label if any entry's screen_name equals the recipient; with no "followers" array,
     * or no match, the label stays visible.
     */
    public void updateUI(JSONObject followers){
        JSONArray followersArray = followers.optJSONArray("followers");
        if(followersArray != null){
            for(int i=0;i<followersArray.length();i++){
                JSONObject follower = followersArray.optJSONObject(i);
                if(follower != null && this.screenName.equals(follower.optString("screen_name"))){
                    //it's a match!
                    TextView followingLabel = (TextView)findViewById(R.id.following_label);
                    followingLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private class SendMessageThreadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {

            Toast toast = Toast.makeText(SendMessageActivity.this, "Message Sent", Toast.LENGTH_LONG);
            toast.show();
            // The screen closes once the send has finished.
            SendMessageActivity.this.finish();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Null takes the place of the thread message that MessageDetailActivity passes, so
            // this message is not a reply.
            SohService.sendMessage(SendMessageActivity.this.screenName,null, strings[0]);

            return null;
        }
    }

    private class GetFollowersTask extends AsyncTask<Void, Integer, JSONObject> {

        protected void onPostExecute(JSONObject result) {
            SendMessageActivity.this.updateUI(result);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            // Fetched off the UI thread; onPostExecute hands the result to updateUI.
            return SohService.getPeopleProfiles();

        }
    }
}
