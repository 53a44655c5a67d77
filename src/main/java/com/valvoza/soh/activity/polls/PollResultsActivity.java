/*
 * Shows the results page for one poll, which arrives as a JSON string in the "poll" extra. The
 * poll's results_url is loaded into a WebView, with the stored user's state code added as a query
 * parameter. The same poll JSON is passed on to a comments screen and, when the poll's "pivot"
 * field is 1, to a pivot screen. The WebView's load progress drives the window's progress
 * indicator.
 */
package com.valvoza.soh.activity.polls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoza.soh.R;
import com.valvoza.soh.activity.PollCommentsActivity;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.NotificationHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.model.UserProfile;

import org.json.JSONObject;

public class PollResultsActivity extends AppCompatActivity {
    WebView resultsWebView;
    JSONObject pollQuestion;
    UserProfile up;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (this.getIntent().getExtras() != null) {
            // The extra is parsed into a JSONObject and later turned back into a string with
            // toString() for the activities this screen starts.
            pollQuestion = JsonDataHelper.fromString(this.getIntent().getExtras().getString("poll"));
        }

        // The profile is read once and the provider is closed at once; only up's stateCode is used
        // later, in the results URL.
        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        up = sdp.getUserProfile();
        sdp.close();

        this.setContentView(R.layout.activity_pollresult);
        // Shows the window progress bar that onProgressChanged below keeps updated.
        this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        LinearLayout ll = (LinearLayout)this.findViewById(R.id.results_layout);

        TextView tv = (TextView)this.findViewById(R.id.comment_count_label);
        // optInt gives 0 when the field is absent, so a poll without "comment_count" shows "0".
        tv.setText("" + pollQuestion.optInt("comment_count"));

        Button b = (Button)this.findViewById(R.id.more_button);
        // optInt gives 0 for a missing field, so a poll without "pivot" gets no pivot button.
        if ( pollQuestion.optInt("pivot") == 1) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PollResultsActivity.this,PollPivotActivity.class);
                    intent.putExtra("poll", pollQuestion.toString());
                    startActivity(intent);
                }});
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            b.setVisibility(View.INVISIBLE);
        }


        ImageView resultsbutton = (ImageView)findViewById(R.id.goto_comments);
        resultsbutton.setClickable(true);
        resultsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PollResultsActivity.this, PollCommentsActivity.class);
                intent.putExtra("poll", pollQuestion.toString());
                startActivity(intent);
            }
        });

        if (pollQuestion != null) {
		    try {
                this.resultsWebView = (WebView) this
                        .findViewById(R.id.pollresultswebview);

                final Activity activity = this;
                resultsWebView.getSettings().setJavaScriptEnabled(true);

                resultsWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loading the URL into the same view keeps followed links inside this
                        // WebView instead of handing them to another app.
                        view.loadUrl(url);

                        return false;
                    }
                });
                resultsWebView.setWebChromeClient(new WebChromeClient(){
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return false;
                    }
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // WebChromeClient reports 0 to 100 while Activity.setProgress takes 0 to
                        // 10000, so 45 percent becomes 4500.
                        activity.setProgress(progress * 100);
                    }
                });

                // For example, results_url ".../results" and stateCode "CA" give
                // ".../results?state=ca". getString throws when results_url is missing, and the
                // catch below then ends setup with nothing loaded.
                resultsWebView.loadUrl(pollQuestion.getString("results_url") + "?state=" + up.stateCode.toLowerCase());
            } catch (Exception e) {
            }
        }
	}

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground, not only on first creation.
        NotificationHelper.checkPendingNotifications(this);
    }


}
