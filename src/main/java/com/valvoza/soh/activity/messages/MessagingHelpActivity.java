/*
 * Shows a static instructions screen whose content comes from its layout; it sets the title, hides
 * the right button and checks pending notifications on each resume.
 */
package com.valvoza.soh.activity.messages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class MessagingHelpActivity extends AppCompatActivity {
    WebView resultsWebView;
    JSONObject pollQuestion;
    UserProfile up;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_help);

        TextView pageTitle = (TextView)findViewById(R.id.page_title);
        pageTitle.setText("INSTRUCTIONS");


        ImageView imageView = (ImageView)findViewById(R.id.right_button);
        // INVISIBLE keeps the button's space in the header while hiding it.
        imageView.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume(){
        super.onResume();
        // Pending notifications are checked every time the screen comes to the front.
        NotificationHelper.checkPendingNotifications(this);
    }

}
